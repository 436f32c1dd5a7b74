/*
 * Reads the file at an NIO Path into one string by turning it into a File, and closes the source
 * even if reading fails.
 */
package com.seldatro.spark.config.validator.inputs
import java.nio.file.Path

import scala.io.Source

case class InputPath(resource: Path) extends InputReadable {
  override def content: String = {
    val source = Source.fromFile(resource.toFile)
    try source.mkString finally source.close()
  }
}
