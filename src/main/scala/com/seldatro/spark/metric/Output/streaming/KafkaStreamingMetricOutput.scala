package com.seldatro.spark.metric.Output.streaming

import com.seldatro.spark.metric.Output.util.KafkaOutputUtil
import com.seldatro.spark.metric.model.streaming.StreamingListenerModel
import com.typesafe.config.Config
import org.apache.kafka.clients.producer.KafkaProducer

/**
  * Streaming Metric output implementation to send the metrics data to Kafka.
  * The metric is sent as a model of avro
  * @param config configuration. Must have topic, key and bootstrapServers path
  * @tparam A Streaming model to write. Must extend from StreamingListenerModel
  */
class KafkaStreamingMetricOutput[A <: StreamingListenerModel](config: Config) extends StreamingMetricOutput[A] with KafkaOutputUtil {

  /**
   * Lazy, so a missing path fails only when first read; checkConfiguration reports missing paths
   * up front.
   */
  lazy private val topic: String = config.getString("topic")
  lazy private val key: String = config.getString("key")
  lazy private val bootstrapServers: String = config.getString("bootstrapServers")
  /**
   * Stays null until the first record is sent, then getProducer reuses it for every later save.
   */
  protected var producer: KafkaProducer[String, Array[Byte]] = _

  override def save(model: A): Unit = {
    val record = model.toAvro
    logger.debug(s"Saving model '${model.getClass.getSimpleName}' to kafka:\n$record")
    sendRecordToKafka(record, model.getSchema, topic, key, bootstrapServers)
  }

  protected override def getProducer(bootstrapServers: String): KafkaProducer[String, Array[Byte]] = {
    // Built once from the first bootstrapServers passed in; later calls return the same producer
    // whatever value they pass.
    if (producer == null) {
      logger.info(s"Creating kafka producer. topic:'$topic' key:'$key' bootstrapServers:'$bootstrapServers'")
      producer = super.getProducer(bootstrapServers)
    }
    producer
  }

  override def checkConfiguration(): Unit = {
    val hasTopic = config.hasPath("topic")
    val hasKey = config.hasPath("key")
    val hasServers = config.hasPath("bootstrapServers")

    // All three paths are required; any one missing rejects the output.
    if (!(hasTopic && hasKey && hasServers)) {
      logger.warn("Kafka streaming metric output with invalid configuration. No streaming metrics will be sent to kafka")
      throw new IllegalArgumentException("No correct configuration for KafkaStreamingMetricOutput")
    }
  }
}
