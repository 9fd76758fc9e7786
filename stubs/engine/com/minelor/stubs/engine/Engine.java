package com.minelor.stubs.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's native engine (the C++/Lua library "spartanwar"), which is not rebuilt.
 * The shadows beside this class implement every native method of the Java side: each call is
 * recorded here with its arguments and printed as one line. The engine answers nothing, 0, false
 * or null, except where a field below says otherwise.
 */
public final class Engine {

	/** The stand-in's own AES key, handed out by NetUtils.fuck() (16 characters). */
	public static final String AES_KEY = "StandInEngineKey";

	/** What TextInput.jniChangeCharacter answers: true accepts the edit. */
	public static volatile boolean changeCharacterAnswer = true;

	public static final class Call {
		public final String name;
		public final Object[] args;
		public final String thread;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
			this.thread = Thread.currentThread().getName();
		}

		@Override
		public String toString() {
			return name + Arrays.deepToString(args) + " on " + thread;
		}
	}

	private static final List<Call> log = new ArrayList<>();

	private Engine() {
	}

	public static synchronized void record(String name, Object... args) {
		Call call = new Call(name, args);
		log.add(call);
		System.out.println("[engine] " + call);
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<>(log);
	}

	public static synchronized List<Call> calls(String name) {
		List<Call> found = new ArrayList<>();
		for (Call call : log) {
			if (call.name.equals(name)) {
				found.add(call);
			}
		}
		return found;
	}

	public static synchronized Call last(String name) {
		List<Call> found = calls(name);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	public static synchronized int count(String name) {
		return calls(name).size();
	}

	public static synchronized void clear() {
		log.clear();
	}
}
