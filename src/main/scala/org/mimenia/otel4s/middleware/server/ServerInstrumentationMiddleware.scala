/*
 * Wraps an HttpApp so each request can record server metrics, a server span, or both, and passes
 * the request straight through when neither is enabled or the filters exclude it. apply picks the
 * instruments, instrument runs the exchange, startExchange sets up the span, captured context,
 * metrics recording and completion, and Exchange attaches observers to the request and response
 * body. Both completion callbacks read a shared Ref holding the response with its body removed.
 * Completion finishes when the exchange errors or is cancelled, or otherwise when the response
 * body stream finalizes.
 */
package org.mimenia.otel4s.middleware.server

import cats.arrow.FunctionK
import cats.effect.Outcome
import cats.effect.Ref
import cats.effect.Temporal
import cats.effect.syntax.all._
import cats.syntax.all._
import fs2.Stream
import org.mimenia.Headers
import org.mimenia.HttpApp
import org.mimenia.Request
import org.mimenia.RequestPrelude
import org.mimenia.Response
import org.mimenia.otel4s.middleware.ExchangeCompletion
import org.mimenia.otel4s.middleware.instances.textMap._
import org.mimenia.otel4s.middleware.metrics.server.ServerMetricsConfig
import org.mimenia.otel4s.middleware.metrics.server.ServerMetricsRecorder
import org.mimenia.otel4s.middleware.trace.SpanDataProvider
import org.typelevel.otel4s.Attributes
import org.typelevel.otel4s.context.ContextManager
import org.typelevel.otel4s.metrics.MeterProvider
import org.typelevel.otel4s.trace.Span
import org.typelevel.otel4s.trace.SpanKind
import org.typelevel.otel4s.trace.StatusCode
import org.typelevel.otel4s.trace.Tracer

/** A middleware generator that instruments server requests.
  */
private[server] final class ServerInstrumentationMiddleware[F[_]: Temporal: Tracer: ContextManager] private (
    recorder: ServerMetricsRecorder[F],
    metricsConfig: ServerMetricsConfig,
    tracingConfig: ServerTracingConfig,
) {

  /** Instruments server requests.
    */
  def apply(app: HttpApp[F]): HttpApp[F] = HttpApp { request =>
    (recorder.isEnabled, Tracer[F].meta.isEnabled).tupled
      .flatMap { case (metricsEnabled, tracingEnabled) =>
        // With both instruments disabled, no filter runs and the app gets the request unchanged.
        if (!metricsEnabled && !tracingEnabled) app(request)
        else {
          val prelude = request.requestPrelude

          // Each filter is checked only when its instrument is enabled, so metrics and tracing are
          // decided separately and either can run alone.
          val metered = metricsEnabled && metricsConfig.requestFilter(prelude).isEnabled
          val traced = tracingEnabled && tracingConfig.requestFilter(prelude).isEnabled

          if (!metered && !traced) app(request)
          else {
            val exchange = instrument(app, request, prelude, metered, traced)

            // Only traced requests take a parent context from the request headers, or start a root
            // if there is none; metered-only exchanges run in the current context.
            if (traced) {
              Tracer[F]
                .joinOrRoot(request.headers)(exchange)
            } else {
              exchange
            }
          }
        }
      }
  }

  private def instrument(
      app: HttpApp[F],
      request: Request[F],
      prelude: RequestPrelude,
      metered: Boolean,
      traced: Boolean,
  ): F[Response[F]] =
    // Setting up the span and completion cannot be interrupted, so a started span always has a
    // finisher; only the app call inside poll can be cancelled.
    Temporal[F].uncancelable { poll =>
      for {
        exchange <- startExchange(request, prelude, metered, traced)

        // A successful outcome does nothing here because completion waits until the response body
        // stream finalizes, which observeResponse arranges.
        response <- poll(
          exchange.runInContext(
            Temporal[F].unit // ensure `runInContext` is applied
              .flatMap(_ => app(exchange.observeRequest(request)))
              .flatMap(propagateResponse(_, prelude, traced))
          )
        )
          .flatMap(exchange.observeResponse)
          .guaranteeCase {
            case Outcome.Errored(error) => exchange.finish(Some(error))
            case Outcome.Canceled() => exchange.finish(None)
            case Outcome.Succeeded(_) => Temporal[F].unit
          }
      } yield response
    }

  private def propagateResponse(
      response: Response[F],
      request: RequestPrelude,
      traced: Boolean,
  ): F[Response[F]] =
    // Reverse propagation writes the current context, the server span when traced, into empty
    // headers and adds them to the response.
    if (!traced || !tracingConfig.reversePropagationFilter(request).isEnabled) {
      response.pure[F]
    } else {
      Tracer[F]
        .propagate(
          Headers.empty
        )
        .map { headers =>
          // Empty headers mean the propagator wrote nothing, so the response is returned as it is.
          if (headers.isEmpty) {
            response
          } else {
            response.withHeaders(response.headers ++ headers)
          }
        }
    }

  private def startSpan(
      request: Request[F],
      start: ExchangeCompletion.Started,
  ): F[Span[F]] = {
    val provider = tracingConfig.spanDataProvider

    // The provider gets the request with an empty body, so deriving the name and attributes cannot
    // read the real body.
    val noBody = request.withBodyStream(Stream.empty)
    val shared = provider.processSharedData(noBody)

    // The span is unmanaged, so something else must end it: TraceRecording.finish, or the failure
    // handler in startExchange. Using the exchange start time keeps span duration aligned with the
    // metrics elapsed time.
    Tracer[F]
      .spanBuilder(provider.spanName(noBody, shared))
      .withSpanKind(SpanKind.Server)
      .addAttributes(provider.requestAttributes(noBody, shared))
      .withStartTimestamp(start.timestamp)
      .build
      .startUnmanaged
  }

  /** Starts metrics recording and allocates other related resources.
    */
  private def startExchange(
      request: Request[F],
      prelude: RequestPrelude,
      metered: Boolean,
      traced: Boolean,
  ): F[ServerInstrumentationMiddleware.Exchange[F]] =
    for {
      start <- ExchangeCompletion.started[F]

      span <-
        if (traced) startSpan(request, start).map(_.some)
        else none[Span[F]].pure[F]

      // With a span, the captured scope is a child of the span context, so the app and the
      // recorders see it as current; without one, the current scope is captured.
      runInContext <- span.fold(ContextManager[F].captureScope) { span =>
        Tracer[F].childScope(span.context) {
          ContextManager[F].captureScope
        }
      }

      // Stays None when the app fails before a response is observed, so recorders get no response
      // prelude.
      response <- Ref.of[F, Option[Response[F]]](None)

      traceRecording = span.map(
        new ServerInstrumentationMiddleware.TraceRecording(_, response, prelude, tracingConfig)
      )

      // If starting the metrics recording fails, completion does not exist yet, so the span is
      // ended here at the current real time instead of being left open.
      recording <- Temporal[F].unit
        .flatMap { _ =>
          if (metered) {
            runInContext(recorder.start(request, prelude)).map(_.some)
          } else {
            none[ServerMetricsRecorder.Exchange[F]].pure[F]
          }
        }
        .onError { case _ =>
          Temporal[F].realTime.flatMap { timestamp =>
            runInContext {
              span.traverse_(_.end(timestamp))
            }
          }
        }

      // The first callback gives the metrics recording the elapsed time, optional response prelude
      // and error; the second finishes the span inside the captured scope.
      completion <- ExchangeCompletion.create[F](
        start,
        terminal => {
          response.get.flatMap { rs =>
            recording.traverse_(recording =>
              recording.record(
                terminal.elapsed,
                rs.map(_.responsePrelude),
                terminal.error,
              )
            )
          }
        },
        terminal => {
          runInContext {
            traceRecording.traverse_(_.finish(terminal))
          }
        },
      )
    } yield new ServerInstrumentationMiddleware.Exchange(completion, response, runInContext, recording)

}

private[server] object ServerInstrumentationMiddleware {

  /**
   * The recorder is created once, and every app wrapped by the returned function shares it.
   */
  def create[F[_]: Temporal: MeterProvider: Tracer: ContextManager](
      metricsConfig: ServerMetricsConfig,
      tracingConfig: ServerTracingConfig,
  ): F[HttpApp[F] => HttpApp[F]] =
    ServerMetricsRecorder
      .create[F](metricsConfig)
      .map { recorder => app =>
        new ServerInstrumentationMiddleware[F](
          recorder = recorder,
          tracingConfig = tracingConfig,
          metricsConfig = metricsConfig,
        )
          .apply(app)
      }

  /** Collects the tracing information of a single exchange.
    */
  private final class TraceRecording[F[_]: Temporal](
      span: Span[F],
      response: Ref[F, Option[Response[F]]],
      request: RequestPrelude,
      config: ServerTracingConfig,
  ) {
    /**
     * Attributes combine the response attributes, the error attributes when the classifier flags
     * the status, and the exception attributes. For example, a response the classifier flags with
     * no exception sets status Error but records no exception; guarantee ends the span at the
     * terminal timestamp even if these steps fail.
     */
    def finish(terminal: ExchangeCompletion.Terminal): F[Unit] = {
      val provider: SpanDataProvider = config.spanDataProvider

      for {
        result <- response.get

        statusError =
          result.exists(r => config.errorClassifier.isError(request, r.responsePrelude))

        attributes = result.fold(Attributes.empty) { r =>
          provider.responseAttributes(r) ++ (
            if (statusError) provider.errorAttributes(request, r.responsePrelude)
            else Attributes.empty
          )
        } ++ terminal.error.fold(Attributes.empty)(provider.exceptionAttributes)

        _ <- span.addAttributes(attributes)
        _ <- span.setStatus(StatusCode.Error).whenA(statusError || terminal.error.nonEmpty)
        _ <- terminal.error.traverse_(span.recordException(_))
      } yield ()
    }.guarantee(span.end(terminal.timestamp))
  }

  /** Represents an exchange that is currently in progress, and collects metrics and tracing information from it.
    */
  private final class Exchange[F[_]: Temporal](
      completion: ExchangeCompletion[F],
      response: Ref[F, Option[Response[F]]],
      val runInContext: FunctionK[F, F],
      recording: Option[ServerMetricsRecorder.Exchange[F]],
  ) {
    def finish(error: Option[Throwable]): F[Unit] =
      completion.finish(error)

    def observeRequest(request: Request[F]): Request[F] =
      recording.fold(request)(_.observeRequest(request))

    def observeResponse(value: Response[F]): F[Response[F]] = {
      // The stored copy has an empty body, so completion reads only the prelude.
      val stored = response.set(Some(value.withBodyStream(Stream.empty)))
      val body = recording.fold(value.body)(_.observeResponse(value))

      stored.as(value.withBodyStream(observeBody(body)))
    }

    /**
     * Each body stream gets its own Ref, so a failure is remembered and passed to
     * completion.finish on finalization; a stream that ends normally finishes with None. The
     * body's effects run in the captured scope.
     */
    private def observeBody(body: Stream[F, Byte]): Stream[F, Byte] =
      Stream.eval(Ref.of[F, Option[Throwable]](None)).flatMap { error =>
        body
          .translate(runInContext)
          .scope
          .handleErrorWith(cause => Stream.exec(error.set(Some(cause))) ++ Stream.raiseError[F](cause))
          .onFinalize(error.get.flatMap(completion.finish))
      }
  }

}
