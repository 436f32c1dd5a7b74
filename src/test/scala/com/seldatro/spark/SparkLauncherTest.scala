/*
 * Tests the batch launcher through runTask: a CopyJob over a three-line file, exit codes derived
 * from an exception message, and the delegate launcher passing its caller's session and the parsed
 * config to a delegate. configFile writes the input and the config into each test's own temporary
 * directory.
 */
package com.seldatro.spark

import java.nio.file.{Files, Path}

import com.seldatro.spark.metric.model.BusinessInformation
import com.typesafe.config.Config
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Batch job that copies the text file under "input" to "output", or fails with the given message.
 */
class CopyJob(failure: Option[String] = None) extends SparkLauncher {
  var args: Seq[String] = Seq()

  override def runProcess(spark: SparkSession, config: Config): Int = {
    // Throwing before any Spark work leaves the launcher's exception handling to choose the exit
    // code.
    failure.foreach(message => throw new RuntimeException(message))
    spark.read.textFile(config.getString("input")).write.text(config.getString("output"))
    0
  }

  override def defineBusinessInfo(config: Config): BusinessInformation =
    BusinessInformation(entity = config.getString("entity"))
}

object CopyJob {
  /**
   * Writes a three-line input file and a config file naming it, and returns the config path.
   */
  def configFile(dir: Path): String = {
    val input = Files.write(dir.resolve("input.txt"), "a\nb\nc\n".getBytes)
    // Values are quoted so HOCON reads each path as a single string.
    val conf = s"""input = "$input"\noutput = "${dir.resolve("out")}"\nentity = "copy"\n"""
    Files.write(dir.resolve("job.conf"), conf.getBytes).toString
  }
}

class SparkLauncherTest {

  @Test
  def batchJobRunsAndCountsRecordsRead(@TempDir dir: Path): Unit = {
    val job = new CopyJob()
    assertEquals(0, job.runTask(Array(CopyJob.configFile(dir))))
    // The launcher's processInfo counts the three lines of input.txt.
    assertEquals(3L, job.processInfo.getLinesReaded())
    assertTrue(Files.exists(dir.resolve("out/_SUCCESS")))
  }

  @Test
  def failureMessageGivesExitCode(@TempDir dir: Path): Unit = {
    val conf = CopyJob.configFile(dir)
    // A message led by a number and " - " ends with that number as the exit code; a message
    // without one ends with -1.
    assertEquals(3, new CopyJob(Some("3 - bad input")).runTask(Array(conf)))
    assertEquals(-1, new CopyJob(Some("bad input")).runTask(Array(conf)))
  }

  @Test
  def delegateGetsTheCallersSessionAndTheConfig(@TempDir dir: Path): Unit = {
    // The launcher must run the delegate with this very session; assertSame checks identity.
    val session = SparkSession.builder().appName("caller").getOrCreate()
    var received: (SparkSession, Config) = null
    val delegate = new IInitSparkDelegate {
      def runProcess(spark: SparkSession, config: Config): Int = { received = (spark, config); 4 }
      def defineBusinessInfo(config: Config): BusinessInformation = BusinessInformation(entity = config.getString("entity"))
    }
    var saved: BusinessInformation = null
    val launcher = new InitSparkDelegateLauncher(session, delegate) {
      // Overriding saveMetrics captures the business information instead of sending it to an
      // output.
      override def saveMetrics(bi: BusinessInformation): Unit = saved = bi
    }
    assertEquals(4, launcher.runTask(Array(CopyJob.configFile(dir))))
    assertSame(session, received._1)
    assertEquals("copy", received._2.getString("entity"))
    // The delegate's return value 4 becomes exitCode in the saved business information, beside the
    // entity it defined.
    assertEquals(BusinessInformation(exitCode = 4, entity = "copy"), saved)
  }
}
