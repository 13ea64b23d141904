package com.dravaza.MorphoSmartLite;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class xml {
		public static final int device_filter=0x7f060000;
	};
};
