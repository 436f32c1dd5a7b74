/*
 * Treats the string as a file system path, reads that file into one string, and closes the source
 * even if reading fails.
 */
package com.seldatro.spark.config.validator.inputs

import scala.io.Source

case class InputStringPath(resource: String) extends InputReadable {
  override def content: String = {
    val source = Source.fromFile(resource)
    try source.mkString finally source.close()
  }
}
