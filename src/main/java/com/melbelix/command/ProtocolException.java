package com.melbelix.command;

/**
 * 协议异常
 */
public final class ProtocolException extends Exception {
}
