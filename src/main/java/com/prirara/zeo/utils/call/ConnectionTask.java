package com.prirara.zeo.utils.call;

/**
 * The call screen keeps a field of this type for a pending connection; nothing runs one yet.
 */
public final class ConnectionTask {
}
