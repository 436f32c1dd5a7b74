/*
 * Tests schema validation of HOCON configs converted to JSON, the filtering of report messages by
 * minimum level, and that each Input kind returns a file's whole content unchanged, newlines
 * included.
 */
package com.seldatro.spark.config.validator

import java.nio.file.{Files, Path}

import com.github.fge.jsonschema.core.report.LogLevel
import com.seldatro.spark.config.validator.inputs._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ValidatorTest {

  // "unknownKeyword" makes every validation report carry a warning
  private val schema = Converter.asSchema(
    """{"type": "object", "unknownKeyword": 1, "required": ["entity"], "properties": {"entity": {"type": "string"}}}""")

  @Test
  def configIsValidatedAgainstSchema(): Unit = {
    assertTrue(schema.validate(Converter.asJson(Converter.asConfig("entity = sales"))).isSuccess)
    val report = schema.validate(Converter.asJson(Converter.asConfig("entity = [1]")))
    assertFalse(report.isSuccess)

    // messages keeps entries at the given level or above: WARNING returns the error and the
    // warning, ERROR only the error, FATAL nothing.
    assertEquals(List(LogLevel.ERROR, LogLevel.WARNING), ReportExtractor.messages(report, LogLevel.WARNING).map(_.getLogLevel))
    assertEquals(List(LogLevel.ERROR), ReportExtractor.messages(report, LogLevel.ERROR).map(_.getLogLevel))
    assertEquals(Nil, ReportExtractor.messages(report, LogLevel.FATAL))
  }

  @Test
  def inputsReadTheWholeContent(@TempDir dir: Path): Unit = {
    // The embedded newlines check that content comes back exactly, not rebuilt line by line.
    val expected = "{\n\"type\": \"object\"\n}"
    val file = Files.write(dir.resolve("schema.json"), expected.getBytes)
    Seq(InputFile(file.toFile), InputPath(file), InputStringPath(file.toString), InputUrl(file.toUri.toString))
      .foreach(input => assertEquals(expected, input.content, input.toString))
    // The classpath resource ends with a newline, which content keeps.
    assertEquals("source = \"classpath\"\n", InputResource("application.conf").content)
  }
}
