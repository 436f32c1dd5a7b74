/*
 * Defines a runtime exception for bad schemas whose message comes from defaultMessage, so a cause
 * alone can supply the text.
 */
package com.seldatro.spark.exception

/**
 * Exception capturing invalid DataSource and DataFrame Schemas.
 */
class InvalidSchemaException(message: String = None.orNull, cause: Throwable = None.orNull)
    extends RuntimeException(InvalidSchemaException.defaultMessage(message, cause), cause)

object InvalidSchemaException extends Serializable {
  def defaultMessage(message: String, cause: Throwable): String = {
    // With neither a message nor a cause, the message is null.
    if (message != null) message else if (cause != null) cause.toString else null
  }
}
