/*
 * The two kinds of rollout: Normal and Exceptional.
 */
package com.brivinex.utils;

public enum RolloutType
{
	Normal,
	Exceptional
}
