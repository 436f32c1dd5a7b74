/*
 * Contract a delegate implements: runProcess runs the job and returns an Int exit code;
 * defineBusinessInfo builds metadata.
 */
package com.seldatro.spark

import com.seldatro.spark.metric.model.BusinessInformation
import com.typesafe.config.Config
import org.apache.spark.sql.SparkSession

trait IInitSparkDelegate {
  def runProcess(spark: SparkSession, config: Config): Int
  def defineBusinessInfo(config: Config): BusinessInformation
}
