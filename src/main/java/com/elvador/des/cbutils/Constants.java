/*
 * Error message texts and a numeric error code for the Couchbase helpers, held as interface
 * constants.
 */
package com.elvador.des.cbutils;

public interface Constants {
	public static final String EX_MSG_BUCKET_NULL = "Bucket object is null";
	public static final String EX_MSG_DOC_NOT_EXIST_MSG = "Document does not exist";
	public static final int EX_CD_BUCKET_NULL = -10;
}
