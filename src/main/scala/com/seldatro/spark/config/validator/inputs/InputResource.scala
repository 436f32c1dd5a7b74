/*
 * Reads a resource looked up by name through this class's class loader into one string, and closes
 * the stream once reading ends or throws.
 */
package com.seldatro.spark.config.validator.inputs
import scala.io.Source

case class InputResource(resource: String) extends InputReadable {
  override def content: String = {
    val is = getClass.getClassLoader.getResourceAsStream(resource)
    try Source.fromInputStream(is).mkString finally is.close()
  }
}
