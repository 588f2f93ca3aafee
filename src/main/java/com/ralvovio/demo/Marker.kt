package com.ralvovio.demo

/**
 * 标记接口
 */
public interface Marker
