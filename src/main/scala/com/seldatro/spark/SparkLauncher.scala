package com.seldatro.spark

import com.seldatro.spark.config.ConfigUtil
import com.seldatro.spark.constants.Constants.DASH
import com.seldatro.spark.initializer.SparkInitializer
import com.seldatro.spark.metric.MetricUtils
import com.seldatro.spark.metric.model.BusinessInformation
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.commons.lang.exception.ExceptionUtils
import org.apache.spark.sql.SparkSession

import scala.util.Try

/**
  * Main API that should be implemented and executed to run Spark App
  */
trait SparkLauncher extends MetricUtils with SparkInitializer {
  /**
    * Variable args that should include the input configuration
    */
  var args: Seq[String]

  /**
    * Lazy variable where spark session is initialized
    */
  lazy val spark: SparkSession = initSparkSession()

  /**
    * Lazy variable to init config
    */
  override lazy val config: Config = ConfigUtil.getConfigFromArgs(spark.sparkContext, args)
    .withFallback(ConfigFactory.parseResources("reference.conf")) resolve()

  /**
    * Method to be implemented that includes all logic of process
    *
    * @param spark  The spark session
    * @param config Configuration to run process
    * @return Int with value of exit code. The value 0 is interpreted as a success execution.
    */
  def runProcess(spark: SparkSession, config: Config): Int

  /**
    * Method to be implemented that returns BusinessInformation used for metric process
    *
    * @param config Configuration to run process
    * @return BusinessInformation instance
    */
  def defineBusinessInfo(config: Config): BusinessInformation

  /**
    * Method to invoke to start process from main method
    *
    * @param args Input argument with configuration
    * @return Int with value of exit code. The value 0 is interpreted as a success execution.
    */
  def runTask(args: Array[String]): Int = {
    var bi = BusinessInformation()
    // Must precede the first use of config, which reads args when first forced.
    this.args = args
    var exitCode = 0
    addMetrics(spark.sparkContext, runId, jobName)
    try {
      exitCode = runProcess(spark, config)
    } catch {
      case t: Throwable => traceError(t)
        // Try turns a null message or a non-numeric or overflowing code into -1.
        exitCode = Try(getExitCode(t.getMessage)).getOrElse(-1)
    } finally {
      try {
        bi = defineBusinessInfo(config)
        // The copy keeps the process's exit code in the metrics record.
        bi = defineBusinessInfo(config).copy(exitCode = exitCode)
      } catch {
        case t: Throwable => traceError(t)
          // A failure here overrides the exit code, and bi keeps the default or the value of the
          // first defineBusinessInfo call.
          exitCode = Try(getExitCode(t.getMessage)).getOrElse(-1)
      }
      logger.info("Stop Spark Session")
      spark.stop()
      // Runs even after a failure in the process or in defineBusinessInfo.
      saveMetrics(bi)
    }
    exitCode
  }

  /**
    * Logs the message, the cause and every stack trace line of an error.
    *
    * @param t the error to log
    */
  def traceError(t: Throwable): Unit = {
    logger.error("Exception message: {}", t.getMessage)
    // Try covers a null cause, logging "Cause null".
    logger.error("Exception cause: {}", Try(t.getCause.getMessage).getOrElse("Cause null"))

    ExceptionUtils.getStackTrace(t).split("\n").zipWithIndex.foreach {
      case (line, index) =>
        if (index == 0) logger.error("Exception : {}", line)
        else logger.error("Exception stacktrace line {}: {}", index, line)
    }
  }

  /**
    * Convert error message to exit code.
    *
    * @param message error message
    * @return the exit code obtained from message
    */
  def getExitCode(message: String): Int = message.split(DASH).toList match {
    // Only the text before the first DASH counts, and a leading minus sign gives -1. An empty or
    // overlong first part passes the digit check but makes toInt throw.
    case code :: _ if code.forall(_.isDigit) => code.toInt
    case _ => -1
  }

}
