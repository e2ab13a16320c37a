/*
 * Stand-in for libiconv.so, which the QR scanner loads for the zbar library. The zbar stand-in
 * decodes in Java, so this library is empty.
 */
