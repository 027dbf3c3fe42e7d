/*
 * Builds otel4s over an SDK that keeps finished spans in an InMemorySpanExporter and metrics in an
 * InMemoryMetricReader, and reads both back. The meter provider, tracer and context manager are
 * implicit vals, so `import telemetry._` satisfies the middlewares' context bounds. Each create
 * makes a new SDK, so tests do not share data.
 */
package org.mimenia.otel4s.middleware

import cats.effect.IO
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.propagation.ContextPropagators
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.data.HistogramPointData
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.`export`.SimpleSpanProcessor
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider
import org.typelevel.otel4s.oteljava.OtelJava
import org.typelevel.otel4s.trace.Tracer

import scala.jdk.CollectionConverters._

/** otel4s over an OpenTelemetry SDK that keeps spans and metrics in memory, wired as a caller
  * wires the middlewares.
  */
final class Telemetry(spanExporter: InMemorySpanExporter, metricReader: InMemoryMetricReader)(implicit
    val meterProvider: MeterProvider[IO],
    val tracer: Tracer[IO],
    val contextManager: ContextManager[IO],
) {
  /**
   * SimpleSpanProcessor exports each span as it ends, so this lists only ended spans, in the order
   * they ended.
   */
  def spans: IO[List[SpanData]] = IO(spanExporter.getFinishedSpanItems.asScala.toList)

  def histogram(name: String): IO[List[HistogramPointData]] =
    // Every point of every metric with that name is flattened into one list; a name never recorded
    // gives an empty list.
    metrics(name).map(_.flatMap(_.getHistogramData.getPoints.asScala))

  def activeRequests(name: String): IO[Long] =
    // Values are summed across attribute sets; a +1 and -1 for POST give 0, and an absent metric
    // also gives 0.
    metrics(name).map(_.flatMap(_.getLongSumData.getPoints.asScala).map(_.getValue).sum)

  private def metrics(name: String): IO[List[MetricData]] =
    // Metrics are collected when this runs, so the values are as of this call.
    IO(metricReader.collectAllMetrics().asScala.toList.filter(_.getName == name))
}

object Telemetry {
  def create: IO[Telemetry] = {
    val spans = InMemorySpanExporter.create()
    val metrics = InMemoryMetricReader.create()
    val sdk = OpenTelemetrySdk
      .builder()
      .setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(spans)).build())
      .setMeterProvider(SdkMeterProvider.builder().registerMetricReader(metrics).build())
      .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
      .build()

    for {
      otel <- OtelJava.fromJOpenTelemetry[IO](sdk)
      tracer <- otel.tracerProvider.get("test")
    } yield new Telemetry(spans, metrics)(otel.meterProvider, tracer, ContextManager.fromLocal(otel.localContext))
  }

  /** The value of an attribute of a metric point or a span, as text. */
  def attribute(attributes: Attributes, name: String): String =
    // A missing attribute gives null, so an assertEquals against text fails instead of throwing. A
    // Long status of 200 reads "200".
    attributes.asMap.asScala.collectFirst { case (key, value) if key.getKey == name => value.toString }.orNull
}
