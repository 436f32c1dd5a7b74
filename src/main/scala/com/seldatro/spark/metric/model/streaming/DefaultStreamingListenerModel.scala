/*
 * Gathers Spark Streaming receiver and batch events into maps, a queue and running totals, and
 * renders a snapshot as compact JSON or as an Avro record that matches the companion object's
 * schema. Each batch is keyed by its batch time: it sits in the submitted map, moves to the
 * started map, and is then removed and appended to a completed queue capped at max_batches. The
 * cumulative counters grow with every event, while the min, max and average figures cover only the
 * completed batches still in the queue. Every update and read is synchronized on the instance.
 */
package com.seldatro.spark.metric.model.streaming

import com.seldatro.spark.metric.model.BusinessInformation
import com.typesafe.scalalogging.LazyLogging
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.spark.streaming.Time
import org.apache.spark.streaming.scheduler._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods._

import scala.collection.mutable

/**
  * Default output operation model with all information of spark streaming state
  *
  * @param bi Business information
  * @param runId Id for the current execution
  * @param jobName Name of job that is executing
  */
case class DefaultStreamingListenerModel(bi: BusinessInformation,
                                         var runId: String = "",
                                         var jobName: String = "",
                                         var time_init: Long = 0L,
                                         var max_batches: Int = 1000) extends StreamingListenerModel with LazyLogging {
  /**
   * Keyed by stream id, so a later update for the same stream replaces the earlier one;
   * numReceivers counts distinct ids seen, and activeReceivers counts those whose latest info is
   * active.
   */
  private val receivers = new mutable.HashMap[Int, ReceiverInfo]()
  private val submittedBatches = new mutable.HashMap[Time, BatchData]
  private val startedBatches = new mutable.HashMap[Time, BatchData]
  /**
   * FIFO of the most recent completed batches; it feeds every average, the min and max delay, and
   * the last_batch figures.
   */
  private val completedBatches = new mutable.Queue[BatchData]
  /**
   * Cumulative since construction and never trimmed, unlike completedBatches.
   */
  private var totalCompletedBatches = 0L
  private var totalReceivedRecords = 0L
  private var totalProcessedRecords = 0L

  override def updateReceiver(receiver: ReceiverInfo): Unit = synchronized {
    logger.debug(s"Update model with new Receiver Info: $receiver")
    receivers(receiver.streamId) = receiver
  }

  /**
   * The public overloads log the event, wrap the BatchInfo in BatchData and hand off to the
   * private overload that takes BatchData.
   */
  override def submittedBatch(batch: BatchInfo): Unit = synchronized {
    logger.debug(s"Update model with batch submitted: $batch")
    submittedBatch(BatchData(batch))
  }

  override def startedBatch(batch: BatchInfo): Unit = synchronized {
    logger.debug(s"Update model with batch started: $batch")
    startedBatch(BatchData(batch))
  }

  override def completedBatch(batch: BatchInfo): Unit = synchronized {
    logger.debug(s"Update model with batch completed: $batch")
    completedBatch(BatchData(batch))
  }

  /**
   * A second submission with the same batch time overwrites the first.
   */
  private def submittedBatch(batch: BatchData): Unit = synchronized {
    submittedBatches(batch.batchTime) = batch
  }

  /**
   * Records are counted as received when a batch starts, not when it is submitted. A batch that
   * completes without a reported start adds to processed but never to received.
   */
  private def startedBatch(batch: BatchData): Unit = synchronized {
    startedBatches(batch.batchTime) = batch
    submittedBatches.remove(batch.batchTime)
    totalReceivedRecords += batch.numRecords
  }

  /**
   * Removes the batch from both maps, so a completion that arrives without a start still clears
   * the pending submission.
   */
  private def completedBatch(batch: BatchData): Unit = synchronized {
    startedBatches.remove(batch.batchTime)
    submittedBatches.remove(batch.batchTime)
    completedBatches.enqueue(batch)
    // keep only the last max_batches completed batches
    if (completedBatches.lengthCompare(max_batches) > 0) {
      completedBatches.dequeue()
    }
    totalCompletedBatches += 1L
    totalProcessedRecords += batch.numRecords
  }

  def numReceivers: Int = synchronized {
    receivers.size
  }

  def activeReceivers: Int = synchronized {
    receivers.count(_._2.active)
  }

  def numTotalCompletedBatches: Long = synchronized {
    totalCompletedBatches
  }

  def numTotalReceivedRecords: Long = synchronized {
    totalReceivedRecords
  }

  def numTotalProcessedRecords: Long = synchronized {
    totalProcessedRecords
  }

  /**
   * A batch time sits in at most one of the two maps once startedBatch has run, because starting
   * removes it from submittedBatches.
   */
  def numUnprocessedBatches: Long = synchronized {
    submittedBatches.size + startedBatches.size
  }

  def numSubmittedBatches: Long = synchronized {
    submittedBatches.size
  }

  def numStartedBatches: Long = synchronized {
    startedBatches.size
  }

  /**
   * Only batches whose totalDelay is defined are counted, and the integer division truncates. For
   * delays 100, 200 and 250, the result is min 100, max 250 and avg 550 / 3 = 183. An empty queue
   * gives zeros, which look the same as real zero delays.
   */
  def getMinMaxAvgDelay(): (Long, Long, Long) = synchronized {
    val delays = completedBatches.flatMap(_.totalDelay)
    if (delays.nonEmpty) (delays.min, delays.max, delays.sum / delays.size)
    else (0, 0, 0)
  }

  /**
   * Batches without a processing delay are left out of both the sum and the count, so the divisor
   * can be smaller than the queue length.
   */
  def getAvgProcessingTime(): Long = synchronized {
    val times = completedBatches.flatMap(_.processingDelay)
    if (times.nonEmpty) times.sum / times.size
    else 0
  }

  /**
   * Same rule as getAvgProcessingTime: undefined scheduling delays are skipped, and the average is
   * truncated to a whole number.
   */
  def getAvgSchedulingDelay(): Long = synchronized {
    val times = completedBatches.flatMap(_.schedulingDelay)
    if (times.nonEmpty) times.sum / times.size
    else 0
  }

  /**
   * Unlike the delay averages, every retained batch counts here, including batches with zero
   * records.
   */
  def getAvgProcessedRecords(): Long = synchronized {
    val rec = completedBatches.map(_.numRecords)
    if (rec.nonEmpty) rec.sum / rec.size
    else 0
  }

  /**
   * Output operation events leave the model unchanged.
   */
  override def outputOperationStarted(output: OutputOperationInfo): Unit = {}

  override def outputOperationCompleted(output: OutputOperationInfo): Unit = {}

  /**
   * The whole snapshot, here and in toAvro, is taken under the lock so the figures agree with each
   * other. The nested getters re-enter the same monitor.
   */
  override def toJson: String = synchronized {
    // Computed once so that the three delay figures come from the same pass over the queue.
    val (minDelay, maxDelay, avgDelay) = getMinMaxAvgDelay()
    // Before any batch completes, a default BatchData stands in, and its undefined delays become 0
    // below.
    val lastBatch = completedBatches.lastOption.getOrElse(BatchData())
    // The key nesting mirrors the companion schema's field and record names, so the JSON and Avro
    // outputs carry the same structure.
    val newJson = (
      ("runId" -> runId) ~
        ("jobName" -> jobName) ~
        ("time_init" -> time_init) ~
        ("receivers" ->
          ("total" -> numReceivers) ~
          ("active" -> activeReceivers)
          ) ~
        ("batches" ->
          ("waiting" -> numSubmittedBatches) ~
          ("running" -> numStartedBatches) ~
          ("unprocessed" -> numUnprocessedBatches) ~
          ("completed" -> numTotalCompletedBatches) ~
          ("accumulated_metrics" ->
            ("max_delay_ms" -> maxDelay) ~
            ("min_delay_ms" -> minDelay) ~
            ("avg_delay_ms" -> avgDelay) ~
            ("avg_scheduling_delay_ms" -> getAvgSchedulingDelay) ~
            ("avg_processing_time_ms" -> getAvgProcessingTime) ~
            ("avg_processed_records" -> getAvgProcessedRecords)
            ) ~
          ("last_batch" ->
            ("total_delay_ms" -> lastBatch.totalDelay.getOrElse(0L)) ~
          ("scheduling_delay_ms" -> lastBatch.schedulingDelay.getOrElse(0L)) ~
          ("processing_time_ms" -> lastBatch.processingDelay.getOrElse(0L)) ~
          ("records_processed" -> lastBatch.numRecords)
            )
          ) ~
        ("records" ->
          ("received" -> numTotalReceivedRecords) ~
            ("processed" -> numTotalProcessedRecords)
          ) ~
        ("entity" -> bi.entity) ~
        ("path" -> bi.path) ~
        ("mode" -> bi.mode) ~
        ("schema" -> bi.schema) ~
        ("schemaVersion" -> bi.schemaVersion) ~
        ("reprocessing" -> bi.reprocessing)
      )
    // Rendered without whitespace, as a single line.
    compact(render(newJson))
  }

  override def toAvro: GenericData.Record = synchronized {
    // Built from the same figures as toJson, in the same order, all under the lock.
    val (minDelay, maxDelay, avgDelay) = getMinMaxAvgDelay()
    val lastBatch = completedBatches.lastOption.getOrElse(BatchData())

    // The shared schema is parsed once in the companion object and reused for every record.
    val schema: Schema = DefaultStreamingListenerModel.getSchema

    val avroRecord = new GenericData.Record(schema)
    // Each nested record takes its sub-schema from its parent's field. Avro's getField returns
    // null for an unknown name, so renaming a field in the schema string breaks these lines.
    val receiverRecord = new GenericData.Record(schema.getField("receivers").schema())
    val batchesRecord = new GenericData.Record(schema.getField("batches").schema())
    val accumulatedRecord = new GenericData.Record(batchesRecord.getSchema.getField("accumulated_metrics").schema())
    val lastRecord = new GenericData.Record(batchesRecord.getSchema.getField("last_batch").schema())
    val recordsRecord = new GenericData.Record(schema.getField("records").schema())

    // The receiver figures are Int to match the schema's int fields. The batch counters below are
    // declared Long to match its long fields.
    receiverRecord.put("total", numReceivers)
    receiverRecord.put("active", activeReceivers)
    avroRecord.put("receivers", receiverRecord)

    batchesRecord.put("waiting", numSubmittedBatches)
    batchesRecord.put("running", numStartedBatches)
    batchesRecord.put("unprocessed", numUnprocessedBatches)
    batchesRecord.put("completed", numTotalCompletedBatches)

    accumulatedRecord.put("max_delay_ms", maxDelay)
    accumulatedRecord.put("min_delay_ms", minDelay)
    accumulatedRecord.put("avg_delay_ms", avgDelay)
    accumulatedRecord.put("avg_scheduling_delay_ms", getAvgSchedulingDelay())
    accumulatedRecord.put("avg_processing_time_ms", getAvgProcessingTime())
    accumulatedRecord.put("avg_processed_records", getAvgProcessedRecords())

    lastRecord.put("total_delay_ms", lastBatch.totalDelay.getOrElse(0L))
    lastRecord.put("scheduling_delay_ms", lastBatch.schedulingDelay.getOrElse(0L))
    lastRecord.put("processing_time_ms", lastBatch.processingDelay.getOrElse(0L))
    lastRecord.put("records_processed", lastBatch.numRecords)

    // Nested records are attached by reference; filling them before or after the put gives the
    // same result.
    batchesRecord.put("accumulated_metrics", accumulatedRecord)
    batchesRecord.put("last_batch", lastRecord)

    recordsRecord.put("received", numTotalReceivedRecords)
    recordsRecord.put("processed", numTotalProcessedRecords)

    avroRecord.put("records", recordsRecord)

    // The top-level strings come from the constructor vars and from the business information, as
    // in the JSON output.
    avroRecord.put("runId", runId)
    avroRecord.put("jobName", jobName)
    avroRecord.put("time_init", time_init)
    avroRecord.put("entity", bi.entity)
    avroRecord.put("path", bi.path)
    avroRecord.put("mode", bi.mode)
    avroRecord.put("schema", bi.schema)
    avroRecord.put("schemaVersion", bi.schemaVersion)
    avroRecord.put("reprocessing", bi.reprocessing)
    avroRecord.put("batches", batchesRecord)

    // The record's text form is built only if debug logging is enabled, because the logger checks
    // the level before formatting.
    logger.debug("Model avro:\n{}", avroRecord)
    avroRecord
  }

  /**
   * Delegates to the companion so that every instance returns the same Schema object.
   */
  override def getSchema: Schema = {
    DefaultStreamingListenerModel.getSchema
  }
}

/**
 * Holds the single Avro schema shared by toAvro and getSchema, parsed when the object is first
 * initialized.
 */
object DefaultStreamingListenerModel {

  def getSchema: Schema = schema

  val schema: Schema = {
    // The nested record names must stay unique within the namespace. Each field's type must match
    // the value that toAvro puts into it: int for the receiver counts, long for the other numbers,
    // and string for the text fields.
    val schemaString =
      """
        |{ "namespace": "com.seldatro.spark",
        |  "type": "record",
        |  "name": "DefaultStreamingListenerModel",
        |  "fields": [
        |    {"name": "runId", "type": "string"},
        |    {"name": "jobName", "type": "string"},
        |    {"name": "time_init", "type": "long"},
        |    {"name": "receivers",
        |      "type": {
        |        "type": "record", "name": "receivers",
        |        "fields": [
        |          {"name": "total", "type": "int"},
        |          {"name": "active", "type": "int"}
        |        ]}
        |    },
        |    {"name": "batches",
        |      "type": {
        |        "type": "record",
        |        "name": "batches",
        |        "fields": [
        |          {"name": "waiting", "type": "long"},
        |          {"name": "running", "type": "long"},
        |          {"name": "unprocessed", "type": "long"},
        |          {"name": "completed", "type": "long"},
        |          {"name": "accumulated_metrics",
        |           "type": {
        |            "type": "record",
        |            "name": "accumulated_metrics",
        |            "fields": [
        |              {"name": "max_delay_ms", "type": "long"},
        |              {"name": "min_delay_ms", "type": "long"},
        |              {"name": "avg_delay_ms", "type": "long"},
        |              {"name": "avg_scheduling_delay_ms", "type": "long"},
        |              {"name": "avg_processing_time_ms", "type": "long"},
        |              {"name": "avg_processed_records", "type": "long"}
        |            ]}
        |          },
        |          {"name": "last_batch",
        |           "type": {
        |            "type": "record",
        |            "name": "last_batch",
        |            "fields": [
        |              {"name": "total_delay_ms", "type": "long"},
        |              {"name": "scheduling_delay_ms", "type": "long"},
        |              {"name": "processing_time_ms", "type": "long"},
        |              {"name": "records_processed", "type": "long"}
        |            ]}
        |          }
        |        ]}
        |    },
        |    {"name": "records",
        |     "type": {
        |      "type": "record",
        |      "name": "records",
        |      "fields": [
        |        {"name": "received", "type": "long"},
        |        {"name": "processed", "type": "long"}
        |      ]}
        |    },
        |    {"name": "entity", "type": "string"},
        |    {"name": "path", "type": "string"},
        |    {"name": "mode", "type": "string"},
        |    {"name": "schema", "type": "string"},
        |    {"name": "schemaVersion", "type": "string"},
        |    {"name": "reprocessing", "type": "string"}
        |  ]}
      """.stripMargin

    // Schema.Parser throws on malformed schema text, which would make initializing this object
    // fail.
    val schemaParser = new Schema.Parser
    schemaParser.parse(schemaString)
  }
}
