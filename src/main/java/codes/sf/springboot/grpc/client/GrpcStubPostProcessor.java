/*
 * Receives a newly built stub and returns the stub used in its place.
 */
package codes.sf.springboot.grpc.client;

import io.grpc.stub.AbstractStub;

@FunctionalInterface
public interface GrpcStubPostProcessor<S extends AbstractStub<S>> {

    S postProcess(S stub);

}
