package com.welmevex.event;

/**
 * 与IM相关的事件
 */
public class ImEvent {
}
