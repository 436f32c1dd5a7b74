package com.seldatro.spark.example

import com.seldatro.spark.InitSparkStreaming
import com.seldatro.spark.metric.model.BusinessInformation
import com.typesafe.config.Config
import org.apache.spark.rdd.RDD
import org.apache.spark.streaming.{Duration, Seconds, StreamingContext}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Example streaming job: one-second batches from a queue holding one RDD per line of "batches",
 * printing the count of each batch until "timeout" milliseconds have passed.
 * Started with the config path as its one argument, for example examples/streaming.conf.
 */
object ExampleStreamingJob extends InitSparkStreaming {
  var args: Seq[String] = Seq()
  val duration: Duration = Seconds(1)

  override def runProcessStreaming(streamingContext: StreamingContext, config: Config): Int = {
    val queue = mutable.Queue[RDD[String]]()
    config.getStringList("batches").asScala.foreach { batch =>
      queue += streamingContext.sparkContext.parallelize(batch.split(" "))
    }
    streamingContext.queueStream(queue).count().print()
    streamingContext.start()
    streamingContext.awaitTerminationOrTimeout(config.getLong("timeout"))
    0
  }

  override def defineBusinessInfo(config: Config): BusinessInformation =
    BusinessInformation(entity = config.getString("entity"), mode = "streaming")
}
