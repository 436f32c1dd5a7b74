package com.seldatro.spark.metric

import org.apache.spark.streaming.Time
import org.apache.spark.streaming.scheduler.{BatchInfo, StreamInputInfo}

object StreamingEvents {
  /**
   * A batch submitted at its own time, carrying the given records on stream 0.
   */
  def batch(time: Long, records: Long, started: Option[Long] = None, ended: Option[Long] = None): BatchInfo =
    BatchInfo(Time(time), Map(0 -> StreamInputInfo(0, records)), time, started, ended, Map())
}
