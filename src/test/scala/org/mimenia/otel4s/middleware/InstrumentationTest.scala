/*
 * Tests both instrumentation middlewares end to end against the in-memory SDK of Telemetry. Each
 * test builds a fresh Telemetry and creates the middlewares from its implicits. It then runs
 * exchanges through stub clients or apps and inspects the finished spans and histogram points. The
 * cases are span kind and name, traceparent propagation in both directions, error marking, and
 * spans ending only after the body is read.
 */
package org.mimenia.otel4s.middleware

import cats.effect.IO
import cats.effect.Ref
import cats.effect.Resource
import fs2.Stream
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.StatusCode
import munit.CatsEffectSuite
import org.mimenia.Headers
import org.mimenia.HttpApp
import org.mimenia.Request
import org.mimenia.Response
import org.mimenia.client.Client
import org.mimenia.otel4s.middleware.Telemetry.attribute
import org.mimenia.otel4s.middleware.client.ClientInstrumentation
import org.mimenia.otel4s.middleware.client.ClientTracingConfig
import org.mimenia.otel4s.middleware.metrics.client.ClientMetricsConfig
import org.mimenia.otel4s.middleware.metrics.server.ServerMetricsConfig
import org.mimenia.otel4s.middleware.server.ServerInstrumentation
import org.mimenia.otel4s.middleware.server.ServerTracingConfig

class InstrumentationTest extends CatsEffectSuite {
  private val request = Request[IO]("GET", "http://localhost/items")

  private def answer(status: Int): HttpApp[IO] =
    // The stub ignores the request. covary lifts the pure Stream.emits to IO so that it fits the
    // Response body type.
    HttpApp[IO](_ => IO.pure(Response[IO](status, body = Stream.emits("hello".getBytes).covary[IO])))

  private def traceparent(headers: Headers): Option[String] =
    // The name match is exact and lowercase, so the server test also checks the name under which
    // the response header is written.
    headers.headers.collectFirst { case ("traceparent", value) => value }

  private def clientMiddleware(telemetry: Telemetry): IO[Client[IO] => Client[IO]] = {
    import telemetry._
    ClientInstrumentation.middleware[IO](ClientMetricsConfig.default, ClientTracingConfig.default)
  }

  private def serverMiddleware(telemetry: Telemetry): IO[HttpApp[IO] => HttpApp[IO]] = {
    import telemetry._
    ServerInstrumentation.middleware[IO](ServerMetricsConfig.default, ServerTracingConfig.default)
  }

  test("the client span is the parent named by the traceparent that the wrapped client sends") {
    for {
      telemetry <- Telemetry.create
      middleware <- clientMiddleware(telemetry)
      sent <- Ref.of[IO, Option[Request[IO]]](None)
      // The base client saves the request it receives, so the assertion sees the headers after the
      // middleware injected them.
      base = Client[IO](request => Resource.eval(sent.set(Some(request)) *> answer(200)(request)))
      _ <- middleware(base).run(request).use(_.body.compile.drain)
      spans <- telemetry.spans
      sent <- sent.get
      durations <- telemetry.histogram("http.client.request.duration")
    } yield {
      assertEquals(durations.map(_.getCount), List(1L))
      val span = spans.head
      assertEquals(spans.size, 1)
      assertEquals(span.getKind, SpanKind.CLIENT)
      assertEquals(span.getName, "GET")
      assertEquals(attribute(span.getAttributes, "http.request.method"), "GET")
      assertEquals(attribute(span.getAttributes, "http.response.status_code"), "200")
      // A traceparent reads version-traceId-spanId-flags, and the span id sent must be the client
      // span's own id.
      assert(traceparent(sent.get.headers).exists(_.startsWith(s"00-${span.getTraceId}-${span.getSpanId}-")))
    }
  }

  test("the server span joins the incoming traceparent and the response carries its context") {
    val traceId = "0af7651916cd43dd8448eb211c80319c"
    // The capitalised name exercises the case-insensitive getter. Flags 01 mark the parent as
    // sampled, and the response is expected to carry 01 as well.
    val incoming = request.withHeaders(Headers(List("Traceparent" -> s"00-$traceId-b7ad6b7169203331-01")))
    for {
      telemetry <- Telemetry.create
      middleware <- serverMiddleware(telemetry)
      response <- middleware(answer(200))(incoming)
      _ <- response.body.compile.drain
      spans <- telemetry.spans
      durations <- telemetry.histogram("http.server.request.duration")
    } yield {
      assertEquals(durations.map(_.getCount), List(1L))
      val span = spans.head
      assertEquals(spans.size, 1)
      assertEquals(span.getKind, SpanKind.SERVER)
      assertEquals(span.getTraceId, traceId)
      assertEquals(span.getParentSpanId, "b7ad6b7169203331")
      // Reverse propagation: the response names the server span, under the incoming trace id.
      assertEquals(traceparent(response.headers), Some(s"00-$traceId-${span.getSpanId}-01"))
    }
  }

  test("an error status or a raised exception marks the span as an error") {
    val failing = HttpApp[IO](_ => IO.raiseError(new IllegalStateException("down")))
    for {
      telemetry <- Telemetry.create
      client <- clientMiddleware(telemetry)
      server <- serverMiddleware(telemetry)
      // The 404 goes through the client, whose default classifier counts 400 and above as errors;
      // the server default starts at 500, so the server case uses an exception.
      _ <- client(Client[IO](request => Resource.eval(answer(404)(request)))).run(request).use_
      _ <- server(failing)(request).attempt
      spans <- telemetry.spans
    } yield {
      // The order is end order: the client span ends first. Status errors give error.type "404",
      // and exceptions give the class name.
      assertEquals(spans.map(_.getStatus.getStatusCode), List(StatusCode.ERROR, StatusCode.ERROR))
      assertEquals(
        spans.map(span => attribute(span.getAttributes, "error.type")),
        List("404", "java.lang.IllegalStateException"),
      )
    }
  }

  test("the span ends only once the response body has been read") {
    for {
      telemetry <- Telemetry.create
      client <- clientMiddleware(telemetry)
      server <- serverMiddleware(telemetry)
      response <- server(answer(200))(request)
      // The middleware has returned the response, but its body is unread, so no span has ended
      // yet.
      beforeServerBody <- telemetry.spans
      _ <- response.body.compile.drain
      // Inside use, the first read sees only the earlier server span; after draining, the client
      // span has ended too, giving 2.
      clientSpans <- client(Client[IO](request => Resource.eval(answer(200)(request)))).run(request).use { response =>
        telemetry.spans.flatMap(before => response.body.compile.drain *> telemetry.spans.map((before, _)))
      }
    } yield {
      assertEquals(beforeServerBody.size, 0)
      assertEquals(clientSpans._1.size, 1)
      assertEquals(clientSpans._2.size, 2)
    }
  }
}
