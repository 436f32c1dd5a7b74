/*
 * Declares the callbacks an implementation receives for Spark Streaming receiver updates, batch
 * stages and output-operation start and completion, plus ways to render its state as JSON text or
 * as an Avro record with a schema.
 */
package com.seldatro.spark.metric.model.streaming

import com.seldatro.spark.metric.model.BusinessInformation
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.spark.streaming.scheduler._
trait StreamingListenerModel {
  val bi: BusinessInformation
  def updateReceiver(receiver: ReceiverInfo): Unit
  def submittedBatch(batch: BatchInfo): Unit
  def startedBatch(batch: BatchInfo): Unit
  def completedBatch(batch: BatchInfo): Unit
  def outputOperationStarted(output: OutputOperationInfo): Unit
  def outputOperationCompleted(output: OutputOperationInfo): Unit
  def toJson: String
  def getSchema: Schema
  def toAvro: GenericData.Record
}
