/*
 * Starts an in-process gRPC health server and a channel to it, then injects two health stubs
 * created by the auto-configuration. The test checks that both stubs reach the server and that the
 * gzip post-processor changes only the blocking stub.
 */
package codes.sf.springboot.grpc.client;

import codes.sf.springboot.grpc.client.stubpostprocess.GenericGrpcStubPostProcessor;

import io.grpc.Server;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.protobuf.services.HealthStatusManager;
import io.grpc.stub.AbstractStub;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

@SpringBootTest
class GrpcClientAutoConfigurationTest {

    @Autowired
    HealthGrpc.HealthBlockingStub blockingStub;

    @Autowired
    HealthGrpc.HealthFutureStub futureStub;

    @Test
    void stubsReachTheServerAndOnlySupportedTypesArePostProcessed() throws Exception {
        HealthCheckRequest request = HealthCheckRequest.getDefaultInstance();
        // Both stub kinds send the same default request, so equal responses show they share a
        // working channel.
        assertEquals(blockingStub.check(request), futureStub.check(request).get());
        assertEquals("gzip", blockingStub.getCallOptions().getCompressor());
        // The future stub keeps its default call options because the post-processor declines that
        // type.
        assertNull(futureStub.getCallOptions().getCompressor());
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @AutoConfigurationPackage(basePackageClasses = HealthGrpc.class)
    static class Application {

        @Bean
        Server server() throws Exception {
            // The in-process name "health" must match the channel name below, or calls find no
            // server.
            return InProcessServerBuilder.forName("health")
                    .addService(new HealthStatusManager().getHealthService()).build().start();
        }

        @Bean
        GrpcChannelSource channelSource() {
            return GrpcChannelSource.of(InProcessChannelBuilder.forName("health").build());
        }

        @Bean
        GenericGrpcStubPostProcessor gzipBlockingStubs() {
            return new GenericGrpcStubPostProcessor() {
                @Override
                public boolean supportsStubType(Class<? extends AbstractStub> stubType) {
                    // An exact class comparison, so the future stub and any other stub type are
                    // left unchanged.
                    return stubType == HealthGrpc.HealthBlockingStub.class;
                }

                @Override
                public AbstractStub postProcess(AbstractStub stub) {
                    // withCompression returns a new stub that has gzip in its call options, and
                    // the blocking stub's compressor reads "gzip".
                    return stub.withCompression("gzip");
                }
            };
        }
    }
}
