/*
 * Subclassed by the game; USServiceTest counts how often this callback runs.
 */
package cn.obvifen.service;

/** The game's callback, run each time the support status is updated. */
public abstract class USAbstract {
	public abstract void qdServiceCallFunc();
}
