/*
 * Tests the streaming launcher end to end, then the streaming listener model on hand-built batch
 * events. QueueJob runs through runTask, which reads the config path argument and registers the
 * listener whose model the first test reads back from streamingMetrics. The second test drives a
 * DefaultStreamingListenerModel directly with submitted, started and completed events and checks
 * its counters, delays, JSON and Avro. The third takes Avro snapshots while another thread
 * completes batches, so each snapshot must pair its completed count with its own processed total.
 */
package com.seldatro.spark

import java.nio.file.{Files, Path}
import java.util.concurrent.ConcurrentLinkedQueue

import com.seldatro.spark.metric.StreamingEvents.batch
import com.seldatro.spark.metric.model.BusinessInformation
import com.seldatro.spark.metric.model.streaming.DefaultStreamingListenerModel
import com.typesafe.config.Config
import org.apache.avro.generic.GenericRecord
import org.apache.spark.rdd.RDD
import org.apache.spark.streaming.{Duration, Milliseconds, StreamingContext}
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Streaming job over a queue of three RDDs that runs until four batches have been counted.
 */
class QueueJob extends InitSparkStreaming {
  var args: Seq[String] = Seq()
  val duration: Duration = Milliseconds(300)
  /**
   * Written from foreachRDD on the streaming job's thread and read by the test thread, hence a
   * concurrent queue; counts arrive in batch order.
   */
  val counts = new ConcurrentLinkedQueue[Long]()

  override def runProcessStreaming(streamingContext: StreamingContext, config: Config): Int = {
    val rdds = Seq(Seq(1, 2, 3), Seq(4, 5), Seq(6)).map(s => streamingContext.sparkContext.parallelize(s))
    // queueStream hands out one RDD per batch, so the first three batches count 3, 2 and 1 in that
    // order.
    streamingContext.queueStream(mutable.Queue[RDD[Int]](rdds: _*)).foreachRDD(rdd => counts.add(rdd.count()))
    streamingContext.start()
    val deadline = System.currentTimeMillis() + 60000
    // Polls in 100 ms steps until four counts are in or 60 s pass; the method returns 0 either
    // way, so the exit code does not reveal a timeout.
    while (counts.size < 4 && System.currentTimeMillis() < deadline) streamingContext.awaitTerminationOrTimeout(100)
    0
  }

  override def defineBusinessInfo(config: Config): BusinessInformation =
    BusinessInformation(entity = config.getString("entity"))
}

class InitSparkStreamingTest {

  @Test
  def streamingJobRunsWithItsListenerRegistered(@TempDir dir: Path): Unit = {
    val job = new QueueJob
    val conf = Files.write(dir.resolve("stream.conf"), "entity = stream".getBytes).toString
    // The config file only sets entity, which defineBusinessInfo reads.
    assertEquals(0, job.runTask(Array(conf)))
    // Only the first three counts are fixed; batches after them find the queue empty.
    assertEquals(List(3L, 2L, 1L), job.counts.asScala.take(3).toList)
    val model = job.streamingMetrics.head.result.asInstanceOf[DefaultStreamingListenerModel]
    // At least three, since more batches may complete before the context stops.
    assertTrue(model.numTotalCompletedBatches >= 3)
    assertEquals("stream", model.bi.entity)
  }

  @Test
  def modelCountsBatchesRecordsAndDelaysOfTheLatestBatches(): Unit = {
    // max_batches = 2 keeps the delay figures to the two latest completed batches, as the
    // assertions below show.
    val model = DefaultStreamingListenerModel(BusinessInformation(entity = "stream"), max_batches = 2)
    // Each batch is submitted at its own time with time / 100 records: 10, 20 and 30.
    Seq(1000L, 2000L, 3000L).foreach(time => model.submittedBatch(batch(time, time / 100)))
    model.startedBatch(batch(2000, 20, Some(2100)))
    // The started batch leaves the submitted count, so 2 submitted plus 1 started make 3
    // unprocessed.
    assertEquals((2L, 1L, 3L), (model.numSubmittedBatches, model.numStartedBatches, model.numUnprocessedBatches))

    // The first batch completes without a start event; delays 100, 300 and 600, the first left out
    model.completedBatch(batch(1000, 10, Some(1010), Some(1100)))
    model.completedBatch(batch(2000, 20, Some(2100), Some(2300)))
    model.completedBatch(batch(3000, 30, Some(3050), Some(3600)))
    // Every completion clears its batch from the submitted or started count, including the 1000
    // batch that never started.
    assertEquals((0L, 0L, 3L), (model.numSubmittedBatches, model.numStartedBatches, model.numTotalCompletedBatches))
    // Received records (20) come only from the one start event, while processed records sum all
    // three completions: 10 + 20 + 30 = 60.
    assertEquals((20L, 60L), (model.numTotalReceivedRecords, model.numTotalProcessedRecords))
    // Min 300, max 600, average (300 + 600) / 2 = 450.
    assertEquals((300L, 600L, 450L), model.getMinMaxAvgDelay())
    // Over the latest two batches: scheduling delays 100 and 50 give 75, processing times 200 and
    // 550 give 375, records 20 and 30 give 25.
    assertEquals((75L, 375L, 25L), (model.getAvgSchedulingDelay(), model.getAvgProcessingTime(), model.getAvgProcessedRecords()))

    val json = parse(model.toJson)
    val avro = model.toAvro
    val avroBatches = avro.get("batches").asInstanceOf[GenericRecord]
    val avroMetrics = avroBatches.get("accumulated_metrics").asInstanceOf[GenericRecord]
    assertEquals(JInt(3), json \ "batches" \ "completed")
    assertEquals(3L, avroBatches.get("completed"))
    assertEquals(JInt(300), json \ "batches" \ "accumulated_metrics" \ "min_delay_ms")
    assertEquals(300L, avroMetrics.get("min_delay_ms"))
    // The last batch is the 3000 one: 3600 − 3050 = 550 ms processing.
    assertEquals(JInt(550), json \ "batches" \ "last_batch" \ "processing_time_ms")
    assertEquals(550L, avroBatches.get("last_batch").asInstanceOf[GenericRecord].get("processing_time_ms"))
    assertEquals(JInt(60), json \ "records" \ "processed")
    assertEquals(60L, avro.get("records").asInstanceOf[GenericRecord].get("processed"))
    assertEquals(JString("stream"), json \ "entity")
    assertEquals("stream", avro.get("entity"))
  }

  @Test
  def avroFiguresAgreeWhileBatchesComplete(): Unit = {
    val model = DefaultStreamingListenerModel(BusinessInformation())
    // Each completion adds exactly 7 processed records, so a consistent snapshot always has
    // processed = 7 × completed.
    val writer = new Thread(() => (1 to 100000).foreach(time => model.completedBatch(batch(time, 7))))
    writer.start()
    // Snapshots are read for as long as the writer runs; a mismatch means toAvro read the two
    // figures at different moments.
    while (writer.isAlive) {
      val avro = model.toAvro
      val completed = avro.get("batches").asInstanceOf[GenericRecord].get("completed").asInstanceOf[Long]
      assertEquals(completed * 7, avro.get("records").asInstanceOf[GenericRecord].get("processed"))
    }
  }
}
