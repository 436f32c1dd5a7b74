package com.seldatro.spark.config.validator.inputs
import java.nio.file.Path

import scala.io.Source

/**
 * Same reading as InputFile, but takes an NIO Path instead.
 */
case class InputPath(resource: Path) extends InputReadable {
  override def content: String = Source.fromFile(resource.toFile).mkString
}
