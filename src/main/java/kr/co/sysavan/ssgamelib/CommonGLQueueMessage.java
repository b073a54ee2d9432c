package kr.co.sysavan.ssgamelib;

/**
 * Hands a callback to the game engine's GL thread. Every bridge holds one and runs its native
 * callbacks through it.
 */
public interface CommonGLQueueMessage {
	void run(Runnable r);
}
