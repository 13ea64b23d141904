/*
 * Gson fills this wrapper from the operator server's JSON answer by its SerializedName keys; T is
 * the type that Items is read as.
 */
package com.brivinex.utils;

import com.google.gson.annotations.SerializedName;

/** The operator server's answer: {"Success": ..., "Items": ..., "Errors": ...} */
public class TelcoResponse<T>
{
	@SerializedName("Success")
	private boolean success;

	@SerializedName("Items")
	private T items;

	@SerializedName("Errors")
	private String errors;

	public boolean isSuccess()
	{
		return success;
	}

	public T getItems()
	{
		return items;
	}

	public String getErrors()
	{
		return errors;
	}
}
