/*
 * Two queue orderings: first-in-first-out and last-in-first-out.
 */
package com.evnorex.smartbaby.im.request.deque;

/**
 * Lists queue processing types
 */
public enum QueueProcessingType {
	
	FIFO, LIFO
	
}
