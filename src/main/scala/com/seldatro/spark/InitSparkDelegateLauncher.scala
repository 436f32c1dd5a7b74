/*
 * Adapts an injected SparkSession and an IInitSparkDelegate into a SparkLauncher, forwarding the
 * job body and business information to the delegate.
 */
package com.seldatro.spark

import com.seldatro.spark.metric.model.BusinessInformation
import com.typesafe.config.Config
import org.apache.spark.sql.SparkSession

class InitSparkDelegateLauncher(sparkSession: SparkSession, delegate: IInitSparkDelegate) extends SparkLauncher {
  var args: Seq[String] = Seq()

  override def runProcess(spark: SparkSession, config: Config): Int =
    // Hands the delegate the constructor's session, not the spark argument.
    delegate.runProcess(sparkSession, config)

  override def defineBusinessInfo(config: Config): BusinessInformation =
    delegate.defineBusinessInfo(config)

  override def createSparkSession(): SparkSession = sparkSession
}
