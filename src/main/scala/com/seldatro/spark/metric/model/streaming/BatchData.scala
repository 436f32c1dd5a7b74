package com.seldatro.spark.metric.model.streaming

import org.apache.spark.streaming.Time
import org.apache.spark.streaming.scheduler.{BatchInfo, StreamInputInfo}

/**
  * Class to serialize the information of a Spark Streaming Batch
  * @param batchTime Time of the batch
  * @param streamIdToInputInfo A map of input stream id to its input info
  * @param submissionTime Clock time of when jobs of this batch were submitted
  * @param processingStartTime Clock time of when the first job of this batch started processing
  * @param processingEndTime Clock time of when the last job of this batch finished processing
  */
protected[streaming] case class BatchData(batchTime: Time = new Time(0L),
                                          streamIdToInputInfo: Map[Int, StreamInputInfo] = Map.empty[Int, StreamInputInfo],
                                          submissionTime: Long = 0L, processingStartTime: Option[Long] = None,
                                          processingEndTime: Option[Long] = None) {
  /**
   * An empty input map yields 0.
   */
  def numRecords: Long = streamIdToInputInfo.values.map(_.numRecords).sum

  /**
   * None until processing starts; for example, submitted at 1000 and started at 1250 gives 250.
   */
  def schedulingDelay: Option[Long] = processingStartTime.map(_ - submissionTime)

  /**
   * Defined only when both start and end times are known; otherwise None.
   */
  def processingDelay: Option[Long] = processingStartTime.flatMap { start => processingEndTime.map(_ - start) }

  /**
   * Measured from submission, so it needs only the end time.
   */
  def totalDelay: Option[Long] = processingEndTime.map(_ - submissionTime)
}

private[streaming] object BatchData {
  def apply(info: BatchInfo): BatchData = new BatchData(info.batchTime, info.streamIdToInputInfo, info.submissionTime,
    info.processingStartTime, info.processingEndTime)
}
