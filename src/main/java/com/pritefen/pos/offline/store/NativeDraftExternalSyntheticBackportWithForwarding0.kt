package com.pritefen.pos.offline.store

/* synthetic class */ class NativeDraftExternalSyntheticBackportWithForwarding0
{
}
