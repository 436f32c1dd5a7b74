/*
 * Reads a whole java.io.File into one string, decoded with the implicit default codec, and closes
 * the source even if reading fails.
 */
package com.seldatro.spark.config.validator.inputs
import java.io.File

import scala.io.Source

case class InputFile(resource: File) extends InputReadable {
  override def content: String = {
    val source = Source.fromFile(resource)
    try source.mkString finally source.close()
  }
}
