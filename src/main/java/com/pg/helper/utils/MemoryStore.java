package com.pg.helper.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A key/value store held in this JVM's memory, shared by every job. */
public class MemoryStore {

	private static final Map<Object, Object> STORE = new ConcurrentHashMap<>();

	private MemoryStore() {
	}

	public static List<Object> keys() {
		return new ArrayList<>(STORE.keySet());
	}

	public static Object get(Object key) {
		return STORE.get(key);
	}
}
