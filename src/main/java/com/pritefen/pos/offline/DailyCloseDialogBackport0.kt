package com.pritefen.pos.offline
