package com.pritefen.pos.offline.store
