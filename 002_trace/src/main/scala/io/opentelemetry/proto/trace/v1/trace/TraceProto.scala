package io.opentelemetry.proto.trace.v1.trace

/** The file object of opentelemetry/proto/trace/v1/trace.proto. Its descriptors come from the Java
  * classes generated from the same file, so message and enum indices match that file's order.
  */
object TraceProto {
  def javaDescriptor: _root_.com.google.protobuf.Descriptors.FileDescriptor =
    _root_.io.opentelemetry.proto.trace.v1.TraceProto.getDescriptor()

  /** A val, built once: generated code compares descriptors by reference. */
  lazy val scalaDescriptor: _root_.scalapb.descriptors.FileDescriptor = scalaDescriptorOf(javaDescriptor)

  private def scalaDescriptorOf(
      __file: _root_.com.google.protobuf.Descriptors.FileDescriptor
  ): _root_.scalapb.descriptors.FileDescriptor =
    _root_.scalapb.descriptors.FileDescriptor.buildFrom(
        _root_.com.google.protobuf.descriptor.FileDescriptorProto.fromJavaProto(__file.toProto),
        _root_.scala.jdk.CollectionConverters.ListHasAsScala(__file.getDependencies()).asScala.toSeq.map(scalaDescriptorOf)
    )
}
