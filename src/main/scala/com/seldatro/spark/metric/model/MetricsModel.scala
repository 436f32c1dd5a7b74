/*
 * Pairs one job's listener metrics with its business information.
 */
package com.seldatro.spark.metric.model

/**
 * The references are fixed, but the listener model's fields remain mutable vars.
 */
class MetricsModel(val listener: DefaultListenerModel,
                   val bi: BusinessInformation
                  )
