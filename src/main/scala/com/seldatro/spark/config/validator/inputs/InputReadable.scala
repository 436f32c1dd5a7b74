/*
 * Common contract for inputs that hand back their entire text as one string through content.
 */
package com.seldatro.spark.config.validator.inputs

trait InputReadable {

  def content: String

}
