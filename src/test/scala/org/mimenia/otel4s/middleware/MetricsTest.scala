/*
 * Tests the metrics-only middlewares ServerMetrics and ClientMetrics. One POST with a 3-byte body,
 * answered 201 with a 5-byte body, must give one duration point with method and status, body-size
 * sums of 3 and 5, and an active count back at zero. The third test covers a failing app and
 * disabled filters.
 */
package org.mimenia.otel4s.middleware

import cats.effect.IO
import cats.effect.Resource
import fs2.Stream
import munit.CatsEffectSuite
import org.mimenia.HttpApp
import org.mimenia.Request
import org.mimenia.Response
import org.mimenia.client.Client
import org.mimenia.otel4s.middleware.Telemetry.attribute
import org.mimenia.otel4s.middleware.metrics.client.ClientMetrics
import org.mimenia.otel4s.middleware.metrics.client.ClientMetricsConfig
import org.mimenia.otel4s.middleware.metrics.server.ServerMetrics
import org.mimenia.otel4s.middleware.metrics.server.ServerMetricsConfig

class MetricsTest extends CatsEffectSuite {
  private def bytes(text: String): Stream[IO, Byte] = Stream.emits(text.getBytes).covary[IO]

  private val request = Request[IO]("POST", "http://localhost/items", body = bytes("abc"))

  /**
   * The app drains the request body before answering, so the three request bytes are counted
   * before the exchange is recorded.
   */
  private val app = HttpApp[IO](request => request.body.compile.drain.as(Response[IO](201, body = bytes("hello"))))

  private val client = Client[IO](request => Resource.eval(app(request)))

  private def assertRecorded(telemetry: Telemetry, side: String): IO[Unit] =
    for {
      durations <- telemetry.histogram(s"http.$side.request.duration")
      requestSizes <- telemetry.histogram(s"http.$side.request.body.size")
      responseSizes <- telemetry.histogram(s"http.$side.response.body.size")
      active <- telemetry.activeRequests(s"http.$side.active_requests")
    } yield {
      assertEquals(durations.map(_.getCount), List(1L))
      assertEquals(attribute(durations.head.getAttributes, "http.request.method"), "POST")
      assertEquals(attribute(durations.head.getAttributes, "http.response.status_code"), "201")
      // getSum is a Double: "abc" is 3 bytes and "hello" is 5.
      assertEquals(requestSizes.map(_.getSum), List(3.0))
      assertEquals(responseSizes.map(_.getSum), List(5.0))
      // The active count sums every point of the counter; the +1 at start and -1 at record cancel
      // to 0.
      assertEquals(active, 0L)
    }

  test("ServerMetrics records one exchange with its duration, body sizes and status") {
    Telemetry.create.flatMap { telemetry =>
      import telemetry._
      for {
        middleware <- ServerMetrics.middleware[IO](ServerMetricsConfig.default)
        response <- middleware(app)(request)
        _ <- response.body.compile.drain
        _ <- assertRecorded(telemetry, "server")
      } yield ()
    }
  }

  test("ClientMetrics records one exchange with its duration, body sizes and status") {
    Telemetry.create.flatMap { telemetry =>
      import telemetry._
      for {
        middleware <- ClientMetrics.middleware[IO](ClientMetricsConfig.default)
        _ <- middleware(client).run(request).use(_.body.compile.drain)
        _ <- assertRecorded(telemetry, "client")
      } yield ()
    }
  }

  test("a failure records error.type and a filtered-out request records nothing") {
    val failing = HttpApp[IO](_ => IO.raiseError(new IllegalStateException("down")))
    Telemetry.create.flatMap { telemetry =>
      import telemetry._
      for {
        server <- ServerMetrics.middleware[IO](ServerMetricsConfig.default)
        client <- ClientMetrics.middleware[IO](ClientMetricsConfig.default)
        _ <- server(failing)(request).attempt
        // The failure is raised inside Resource.eval before any response exists, and attempt keeps
        // it from failing the test.
        _ <- client(Client[IO](request => Resource.eval(failing(request)))).run(request).use_.attempt
        filteredServer <- ServerMetrics.middleware[IO](ServerMetricsConfig(_ => FilterResult.Disabled))
        filteredClient <- ClientMetrics.middleware[IO](ClientMetricsConfig(_ => FilterResult.Disabled))
        // The filtered middlewares run the normal 201 exchange on the same Telemetry. That would
        // add a second point with a different attribute set, so the single point below shows that
        // they recorded nothing.
        _ <- filteredServer(app)(request).flatMap(_.body.compile.drain)
        _ <- filteredClient(this.client).run(request).use(_.body.compile.drain)
        serverPoints <- telemetry.histogram("http.server.request.duration")
        clientPoints <- telemetry.histogram("http.client.request.duration")
      } yield for (points <- List(serverPoints, clientPoints)) {
        assertEquals(points.map(_.getCount), List(1L))
        assertEquals(attribute(points.head.getAttributes, "error.type"), "java.lang.IllegalStateException")
      }
    }
  }
}
