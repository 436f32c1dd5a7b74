/*
 * Base for batch Spark listeners that accumulate a result object and serialize it to JSON with
 * Gson. The factory returns a DefaultListener for every type name, "default" included.
 */
package com.seldatro.spark.metric.listener

import com.google.gson.Gson
import org.apache.spark.metric.DefaultListener
import org.apache.spark.scheduler.SparkListener

trait SparkMetricListener[+A] extends SparkListener {
  private val gson = new Gson()
  val result: A

  def toJson: String = gson.toJson(result)

  def setApplicationStart(time: Long)

  def setApplicationId(app: String)

  def setJobName(name: String)
}

object SparkMetricListener {
  def apply(typeMetric: String): SparkMetricListener[Object] = typeMetric.toLowerCase match {
    case "default" => new DefaultListener()
    case _ => new DefaultListener()
  }
}
