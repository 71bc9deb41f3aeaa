/*
 * Raw-typed stub post-processor that can be offered any stub and reports, per stub class, whether
 * it applies.
 */
package codes.sf.springboot.grpc.client.stubpostprocess;

import codes.sf.springboot.grpc.client.GrpcStubPostProcessor;

import io.grpc.stub.AbstractStub;

public interface GenericGrpcStubPostProcessor extends GrpcStubPostProcessor {

    boolean supportsStubType(Class<? extends AbstractStub> stubType);
}
