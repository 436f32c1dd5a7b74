package com.seldatro.spark.example

import com.seldatro.spark.InitSpark
import com.seldatro.spark.metric.model.BusinessInformation
import com.typesafe.config.Config
import org.apache.spark.sql.SparkSession

/**
 * Example batch job: writes the non-empty lines of the "input" file, upper-cased, to "output".
 * Started with the config path as its one argument, for example examples/job.conf.
 */
object ExampleJob extends InitSpark {
  var args: Seq[String] = Seq()

  override def runProcess(spark: SparkSession, config: Config): Int = {
    import spark.implicits._
    spark.read.textFile(config.getString("input"))
      .filter(_.trim.nonEmpty)
      .map(_.toUpperCase)
      .write.mode("overwrite").text(config.getString("output"))
    logger.info(s"Lines read: ${processInfo.getLinesReaded()}, lines written: ${processInfo.getLinesWritten()}")
    0
  }

  override def defineBusinessInfo(config: Config): BusinessInformation = BusinessInformation(
    entity = config.getString("entity"),
    path = config.getString("output"),
    mode = config.getString("mode"),
    schema = config.getString("schema"),
    schemaVersion = config.getString("schemaVersion"),
    reprocessing = config.getString("reprocessing"))
}
