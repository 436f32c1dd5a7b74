/*
 * Treats the string as a URL, reads everything it serves into one string, and closes the source
 * even if reading fails.
 */
package com.seldatro.spark.config.validator.inputs

import scala.io.Source

case class InputUrl(resource: String) extends InputReadable {
  override def content: String = {
    val source = Source.fromURL(resource)
    try source.mkString finally source.close()
  }
}
