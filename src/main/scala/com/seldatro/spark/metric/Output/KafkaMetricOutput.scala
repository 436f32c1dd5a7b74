/*
 * Sends Spark listener metrics to Kafka as Avro records. For each listener, save builds a record
 * from a fixed inline schema, merging the listener's DefaultListenerModel fields with the shared
 * BusinessInformation. It then hands the record, with the topic, key and servers read from config,
 * to the send helper from KafkaOutputUtil. The three config paths are checked when the object is
 * constructed, before any send can happen.
 */
package com.seldatro.spark.metric.Output

import java.util.concurrent.Future

import com.seldatro.spark.metric.Output.util.KafkaOutputUtil
import com.seldatro.spark.metric.listener.SparkMetricListener
import com.seldatro.spark.metric.model.{BusinessInformation, DefaultListenerModel}
import com.typesafe.config.Config
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.kafka.clients.producer.RecordMetadata

class KafkaMetricOutput(config: Config) extends MetricOutput with KafkaOutputUtil {

  /**
   * Lazy, so these paths are read only on the first send, by which time construction has already
   * confirmed through checkConfiguration that they exist.
   */
  lazy private val topic: String = config.getString("topic")
  lazy private val key: String = config.getString("key")
  lazy private val bootstrapServers: String = config.getString("bootstrapServers")

  override def save(metrics: Seq[SparkMetricListener[AnyRef]], bi: BusinessInformation): Unit = {
    // One record is sent per listener, in sequence order; the returned Futures are not awaited, so
    // save returns without waiting on any send result.
    for (listener <- metrics) {
      sendMetric(listener, bi)
    }
  }

  protected def sendMetric(listener: SparkMetricListener[AnyRef], bi: BusinessInformation): Future[RecordMetadata] = {

    // The schema string is parsed again on every call, so each record gets its own Schema
    // instance.
    val schema = getSchema
    val record = getGenericRecord(listener, bi, schema)
    sendRecordToKafka(record, schema,
      topic, key, bootstrapServers)
  }

  protected def getGenericRecord(listener: SparkMetricListener[AnyRef], bi: BusinessInformation, schema: Schema): GenericData.Record = {
    // Throws ClassCastException if the listener's result is any other type, and that exception
    // also stops save for all remaining listeners.
    val dataMetric = listener.result.asInstanceOf[DefaultListenerModel]
    val avroRecord = new GenericData.Record(schema)
    avroRecord.put("runId", dataMetric.runId)
    avroRecord.put("jobName", dataMetric.jobName)
    avroRecord.put("time_init", dataMetric.time_init)
    avroRecord.put("timestamp", dataMetric.timestamp)
    avroRecord.put("time_end", dataMetric.time_end)
    avroRecord.put("elapsedTime", dataMetric.elapsedTime)
    avroRecord.put("recordsRead", dataMetric.recordsRead)
    avroRecord.put("recordsWritten", dataMetric.recordsWritten)
    avroRecord.put("bytesRead", dataMetric.bytesRead)
    avroRecord.put("bytesWritten", dataMetric.bytesWritten)
    // Field names must match the schema exactly, because GenericData.Record throws when given a
    // name the schema lacks.
    avroRecord.put("exitCode", bi.exitCode)
    avroRecord.put("entity", bi.entity)
    avroRecord.put("path", bi.path)
    avroRecord.put("mode", bi.mode)
    avroRecord.put("schema", bi.schema)
    avroRecord.put("schemaVersion", bi.schemaVersion)
    avroRecord.put("reprocessing", bi.reprocessing)

    avroRecord
  }

  /**
   * No field type is a union with null, so the schema declares every value as required.
   */
  protected def getSchema: Schema = {
    val schemaString =
      """
        |{
        |"namespace" : "com.seldatro.spark",
        |"type": "record",
        |"name": "DefaultListenerModel",
        |"fields": [
        |   {"name": "runId", "type": "string"},
        |   {"name": "jobName", "type": "string"},
        |   {"name": "time_init", "type": "long"},
        |   {"name": "timestamp", "type": "string"},
        |   {"name": "time_end", "type": "long"},
        |   {"name": "elapsedTime", "type": "long"},
        |   {"name": "recordsRead", "type": "long"},
        |   {"name": "recordsWritten", "type": "long"},
        |   {"name": "bytesRead", "type": "long"},
        |   {"name": "bytesWritten", "type": "long"},
        |   {"name": "exitCode", "type": "int"},
        |   {"name": "entity", "type": "string"},
        |   {"name": "path", "type": "string"},
        |   {"name": "mode", "type": "string"},
        |   {"name": "schema", "type": "string"},
        |   {"name": "schemaVersion", "type": "string"},
        |   {"name": "reprocessing", "type": "string"}
        |
        | ]
        |}
      """.stripMargin

    val schemaParser = new Schema.Parser()
    schemaParser.parse(schemaString)
  }

  override def checkConfiguration(): Unit = {
    val hasTopic = config.hasPath("topic")
    val hasKey = config.hasPath("key")
    val hasServers = config.hasPath("bootstrapServers")

    // If any one of the three paths is missing, construction fails, because this runs from the
    // MetricOutput constructor; the warning is logged before the exception.
    if (!(hasTopic && hasKey && hasServers)) {
      logger.warn("Kafka streaming metric output with invalid configuration. No metrics will be sent to kafka")
      throw new IllegalArgumentException("No correct configuration for KafkaMetricOutput")
    }
  }
}
