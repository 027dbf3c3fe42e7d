/*
 * Runs a small demonstration that logs spans and metrics to standard output. It wraps an
 * in-process app in the server middleware and a client in the client middleware, sends one GET per
 * command-line argument and prints each status, headers and body. main owns the SDK as a Resource
 * and hands its otel4s views to send as implicits. send creates both middlewares once and reuses
 * them for every path. With no arguments, nothing is sent, but the SDK is still built and closed.
 */
package org.mimenia.otel4s.middleware.example

import cats.effect.IO
import cats.effect.Resource
import cats.effect.unsafe.implicits.global
import cats.syntax.all._
import fs2.Stream
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.propagation.ContextPropagators
import io.opentelemetry.exporter.logging.LoggingMetricExporter
import io.opentelemetry.exporter.logging.LoggingSpanExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.`export`.PeriodicMetricReader
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.`export`.SimpleSpanProcessor
import org.mimenia.Headers
import org.mimenia.HttpApp
import org.mimenia.Request
import org.mimenia.Response
import org.mimenia.client.Client
import org.mimenia.otel4s.middleware.client.ClientInstrumentation
import org.mimenia.otel4s.middleware.client.ClientTracingConfig
import org.mimenia.otel4s.middleware.metrics.client.ClientMetricsConfig
import org.mimenia.otel4s.middleware.metrics.server.ServerMetricsConfig
import org.mimenia.otel4s.middleware.server.ServerInstrumentation
import org.mimenia.otel4s.middleware.server.ServerTracingConfig
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider
import org.typelevel.otel4s.oteljava.OtelJava
import org.typelevel.otel4s.trace.Tracer

/** Sends a GET for each path on the command line through an instrumented client to an
  * instrumented app in the same process, and prints each response. The logging exporters print
  * the spans and, when the SDK closes, the metrics.
  */
object Example {

  // "/hello" answers 200, "/fail" 500 and any other path 404.
  private val app = HttpApp[IO] { request =>
    // The match is on the whole URI string, so "/hello?x=1" or "hello" without the slash falls
    // through to 404.
    val (status, text) = request.uri match {
      case "/hello" => (200, "Hello!")
      case "/fail" => (500, "Something failed")
      case _ => (404, "Not found")
    }
    IO.pure(Response[IO](status, Headers(List("Content-Type" -> "text/plain")), Stream.emits(text.getBytes)))
  }

  /**
   * This is a def, so each call builds a new SDK; main calls it once. The W3C propagator is what
   * makes the client write a traceparent header and the server read it.
   */
  private def sdk: OpenTelemetrySdk =
    OpenTelemetrySdk
      .builder()
      .setTracerProvider(
        SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(LoggingSpanExporter.create())).build()
      )
      .setMeterProvider(
        SdkMeterProvider.builder().registerMetricReader(PeriodicMetricReader.create(LoggingMetricExporter.create())).build()
      )
      .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
      .build()

  def main(args: Array[String]): Unit =
    // Resource.make closes the SDK even when send fails. unsafeRunSync blocks the main thread
    // until that close has finished.
    Resource.make(IO(sdk))(sdk => IO(sdk.close()).void).use { sdk =>
      for {
        otel <- OtelJava.fromJOpenTelemetry[IO](sdk)
        tracer <- otel.tracerProvider.get("example")
        // The context manager is built on the same local context as the tracer, so the scope that
        // the middlewares capture matches the current span.
        _ <- send(args.toList)(otel.meterProvider, tracer, ContextManager.fromLocal(otel.localContext))
      } yield ()
    }.unsafeRunSync()

  private def send(paths: List[String])(implicit
      meterProvider: MeterProvider[IO],
      tracer: Tracer[IO],
      contextManager: ContextManager[IO],
  ): IO[Unit] =
    for {
      server <- ServerInstrumentation.middleware[IO](ServerMetricsConfig.default, ServerTracingConfig.default)
      client <- ClientInstrumentation.middleware[IO](ClientMetricsConfig.default, ClientTracingConfig.default)
      // The client hands each request to the instrumented app in-process, headers included.
      instrumented = client(Client[IO](request => Resource.eval(server(app)(request))))
      // The paths are sent one after another, so the spans and output of one exchange end before
      // the next exchange starts.
      _ <- paths.traverse_ { path =>
        // The body is read inside use, before the response resource is released; the
        // instrumentation tests show the span ending only after the body has been read.
        instrumented.run(Request[IO]("GET", path)).use { response =>
          response.body.through(fs2.text.utf8.decode).compile.string.flatMap { body =>
            val headers = response.headers.headers.map { case (name, value) => s"$name: $value\n" }
            IO.println(s"GET $path -> ${response.status}\n${headers.mkString}$body\n")
          }
        }
      }
    } yield ()
}
