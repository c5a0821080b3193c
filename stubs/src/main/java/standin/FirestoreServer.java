// Stand-in for a Firestore server: a small in-memory server of the gRPC service
// google.firestore.v1.Firestore on localhost, serving the calls the Google client makes for the
// plug-in (Commit, BatchGetDocuments, RunQuery, RunAggregationQuery, ListCollectionIds,
// BatchWrite). The client reaches it through FIRESTORE_EMULATOR_HOST=localhost:PORT.
// Start: FirestoreServer [port]; without a port it takes the one of FIRESTORE_EMULATOR_HOST.
package standin;

import com.google.firestore.v1.AggregationResult;
import com.google.firestore.v1.ArrayValue;
import com.google.firestore.v1.BatchGetDocumentsRequest;
import com.google.firestore.v1.BatchGetDocumentsResponse;
import com.google.firestore.v1.BatchWriteRequest;
import com.google.firestore.v1.BatchWriteResponse;
import com.google.firestore.v1.CommitRequest;
import com.google.firestore.v1.CommitResponse;
import com.google.firestore.v1.Cursor;
import com.google.firestore.v1.Document;
import com.google.firestore.v1.ListCollectionIdsRequest;
import com.google.firestore.v1.ListCollectionIdsResponse;
import com.google.firestore.v1.MapValue;
import com.google.firestore.v1.RunAggregationQueryRequest;
import com.google.firestore.v1.RunAggregationQueryResponse;
import com.google.firestore.v1.RunQueryRequest;
import com.google.firestore.v1.RunQueryResponse;
import com.google.firestore.v1.StructuredAggregationQuery;
import com.google.firestore.v1.StructuredQuery;
import com.google.firestore.v1.Value;
import com.google.firestore.v1.Write;
import com.google.firestore.v1.WriteResult;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;
import com.google.rpc.Code;

import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirestoreServer {
    private static final String SERVICE = "google.firestore.v1.Firestore";
    private static final Pattern NUMERIC_ID = Pattern.compile("__id(-?\\d+)__");

    /** Documents by full name: projects/P/databases/D/documents/PATH. */
    private final Map<String, Document> documents = new HashMap<>();

    public static void main(String[] args) throws Exception {
        String host = System.getenv("FIRESTORE_EMULATOR_HOST");
        int port = Integer.parseInt(args.length > 0 ? args[0] : host.substring(host.lastIndexOf(':') + 1));
        Server server = start(port);
        System.out.println("Firestore stand-in listening on localhost:" + port);
        server.awaitTermination();
    }

    public static Server start(int port) throws IOException {
        FirestoreServer store = new FirestoreServer();
        // Only these six methods are registered, so any other Firestore call, such as
        // BeginTransaction, Rollback, GetDocument, ListDocuments or Listen, gets UNIMPLEMENTED
        // from gRPC here, while Firestore serves them.
        ServerServiceDefinition service = ServerServiceDefinition.builder(SERVICE)
            .addMethod(method("Commit", MethodDescriptor.MethodType.UNARY, CommitRequest.getDefaultInstance(), CommitResponse.getDefaultInstance()),
                ServerCalls.asyncUnaryCall(call(store::commit)))
            .addMethod(method("BatchWrite", MethodDescriptor.MethodType.UNARY, BatchWriteRequest.getDefaultInstance(), BatchWriteResponse.getDefaultInstance()),
                ServerCalls.asyncUnaryCall(call(store::batchWrite)))
            .addMethod(method("ListCollectionIds", MethodDescriptor.MethodType.UNARY, ListCollectionIdsRequest.getDefaultInstance(), ListCollectionIdsResponse.getDefaultInstance()),
                ServerCalls.asyncUnaryCall(call(store::listCollectionIds)))
            .addMethod(method("BatchGetDocuments", MethodDescriptor.MethodType.SERVER_STREAMING, BatchGetDocumentsRequest.getDefaultInstance(), BatchGetDocumentsResponse.getDefaultInstance()),
                ServerCalls.asyncServerStreamingCall(stream(store::batchGet)))
            .addMethod(method("RunQuery", MethodDescriptor.MethodType.SERVER_STREAMING, RunQueryRequest.getDefaultInstance(), RunQueryResponse.getDefaultInstance()),
                ServerCalls.asyncServerStreamingCall(stream(store::runQuery)))
            .addMethod(method("RunAggregationQuery", MethodDescriptor.MethodType.SERVER_STREAMING, RunAggregationQueryRequest.getDefaultInstance(), RunAggregationQueryResponse.getDefaultInstance()),
                ServerCalls.asyncServerStreamingCall(stream(store::runAggregationQuery)))
            .build();
        return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            .addService(service).build().start();
    }

    private static <Q extends Message, R extends Message> MethodDescriptor<Q, R> method(
        String name, MethodDescriptor.MethodType type, Q request, R response) {
        return MethodDescriptor.<Q, R>newBuilder().setType(type)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, name))
            .setRequestMarshaller(ProtoUtils.marshaller(request))
            .setResponseMarshaller(ProtoUtils.marshaller(response)).build();
    }

    private static <Q, R> ServerCalls.UnaryMethod<Q, R> call(Function<Q, R> handler) {
        ServerCalls.ServerStreamingMethod<Q, R> method = stream((request, observer) -> observer.onNext(handler.apply(request)));
        return method::invoke;
    }

    private static <Q, R> ServerCalls.ServerStreamingMethod<Q, R> stream(BiConsumer<Q, StreamObserver<R>> handler) {
        return (request, observer) -> {
            try {
                handler.accept(request, observer);
                observer.onCompleted();
            } catch (StatusRuntimeException e) {
                observer.onError(e);
            } catch (RuntimeException e) {
                observer.onError(Status.INVALID_ARGUMENT.withDescription(String.valueOf(e)).asRuntimeException());
            }
        };
    }

    // ---- writes

    private synchronized CommitResponse commit(CommitRequest request) {
        Timestamp now = now();
        // The request's transaction field is ignored here, whereas Firestore commits the
        // transaction it names. Every precondition is checked before any write is applied, so one
        // failing write leaves the store unchanged, as in Firestore's atomic commit.
        for (Write write : request.getWritesList()) {
            checkPrecondition(write);
        }
        CommitResponse.Builder response = CommitResponse.newBuilder().setCommitTime(now);
        for (Write write : request.getWritesList()) {
            response.addWriteResults(apply(write, now));
        }
        return response.build();
    }

    private synchronized BatchWriteResponse batchWrite(BatchWriteRequest request) {
        BatchWriteResponse.Builder response = BatchWriteResponse.newBuilder();
        for (Write write : request.getWritesList()) {
            try {
                checkPrecondition(write);
                response.addWriteResults(apply(write, now()));
                response.addStatus(com.google.rpc.Status.newBuilder().setCode(Code.OK_VALUE));
            } catch (StatusRuntimeException e) {
                response.addWriteResults(WriteResult.getDefaultInstance());
                response.addStatus(com.google.rpc.Status.newBuilder()
                    .setCode(e.getStatus().getCode().value()).setMessage(String.valueOf(e.getStatus().getDescription())));
            }
        }
        return response.build();
    }

    private void checkPrecondition(Write write) {
        if (write.hasUpdate() && write.getUpdate().getFieldsMap().keySet().stream().anyMatch(field -> field.matches("__.*__"))) {
            throw Status.INVALID_ARGUMENT.withDescription("Field names matching __.*__ are reserved").asRuntimeException();
        }
        String name = write.hasUpdate() ? write.getUpdate().getName() : write.getDelete();
        // Only the exists precondition is checked. An update_time precondition is ignored in this
        // stub, while Firestore fails the write when the document's update time differs.
        if (write.hasCurrentDocument() && write.getCurrentDocument().hasExists()) {
            boolean exists = documents.containsKey(name);
            if (write.getCurrentDocument().getExists() && !exists) {
                throw Status.NOT_FOUND.withDescription("No document to update: " + name).asRuntimeException();
            }
            if (!write.getCurrentDocument().getExists() && exists) {
                throw Status.ALREADY_EXISTS.withDescription("Document already exists: " + name).asRuntimeException();
            }
        }
    }

    private WriteResult apply(Write write, Timestamp now) {
        // Field transforms carried by the write, such as a server timestamp or an increment, are
        // not applied, and the WriteResult has no transform results, unlike Firestore.
        if (write.hasUpdate()) {
            Document update = write.getUpdate();
            Document old = documents.get(update.getName());
            Map<String, Value> fields = new TreeMap<>(update.getFieldsMap());
            if (write.hasUpdateMask()) {
                fields = new TreeMap<>(old == null ? Map.of() : old.getFieldsMap());
                for (String fieldPath : write.getUpdateMask().getFieldPathsList()) {
                    List<String> path = parseFieldPath(fieldPath);
                    Value value = getField(update.getFieldsMap(), path);
                    putField(fields, path, value);
                }
            }
            documents.put(update.getName(), Document.newBuilder().setName(update.getName()).putAllFields(fields)
                .setCreateTime(old == null ? now : old.getCreateTime()).setUpdateTime(now).build());
        } else if (!write.getDelete().isEmpty()) {
            documents.remove(write.getDelete());
        }
        return WriteResult.newBuilder().setUpdateTime(now).build();
    }

    // ---- reads

    private synchronized void batchGet(BatchGetDocumentsRequest request, StreamObserver<BatchGetDocumentsResponse> observer) {
        Timestamp now = now();
        // The request's mask, transaction and read time are ignored, so each found document comes
        // back whole and as currently stored. Firestore trims it to the mask and reads at the
        // given time or within the given transaction.
        for (String name : request.getDocumentsList()) {
            Document document = documents.get(name);
            BatchGetDocumentsResponse.Builder response = BatchGetDocumentsResponse.newBuilder().setReadTime(now);
            observer.onNext(document == null ? response.setMissing(name).build() : response.setFound(document).build());
        }
    }

    private synchronized ListCollectionIdsResponse listCollectionIds(ListCollectionIdsRequest request) {
        String prefix = request.getParent() + "/";
        TreeSet<String> ids = new TreeSet<>();
        for (String name : documents.keySet()) {
            if (name.startsWith(prefix)) {
                ids.add(name.substring(prefix.length()).split("/")[0]);
            }
        }
        // Every id comes back in one response with no next page token. page_size and page_token
        // are ignored here, while Firestore pages the list.
        return ListCollectionIdsResponse.newBuilder().addAllCollectionIds(ids).build();
    }

    private void runQuery(RunQueryRequest request, StreamObserver<RunQueryResponse> observer) {
        Timestamp now = now();
        // transaction, new_transaction and read_time in the request are ignored, so no transaction
        // id is returned and the current store is always read, unlike Firestore.
        List<Document> result = query(request.getParent(), request.getStructuredQuery());
        StructuredQuery.Projection select = request.getStructuredQuery().getSelect();
        for (Document document : result) {
            if (request.getStructuredQuery().hasSelect()) {
                Document.Builder projected = document.toBuilder().clearFields();
                for (StructuredQuery.FieldReference field : select.getFieldsList()) {
                    List<String> path = parseFieldPath(field.getFieldPath());
                    Value value = getField(document.getFieldsMap(), path);
                    if (value != null && !"__name__".equals(field.getFieldPath())) {
                        Map<String, Value> fields = new TreeMap<>(projected.getFieldsMap());
                        putField(fields, path, value);
                        projected.clearFields().putAllFields(fields);
                    }
                }
                document = projected.build();
            }
            observer.onNext(RunQueryResponse.newBuilder().setDocument(document).setReadTime(now).build());
        }
        if (result.isEmpty()) {
            observer.onNext(RunQueryResponse.newBuilder().setReadTime(now).build());
        }
    }

    private void runAggregationQuery(RunAggregationQueryRequest request, StreamObserver<RunAggregationQueryResponse> observer) {
        StructuredAggregationQuery aggregation = request.getStructuredAggregationQuery();
        int count = query(request.getParent(), aggregation.getStructuredQuery()).size();
        AggregationResult.Builder result = AggregationResult.newBuilder();
        for (StructuredAggregationQuery.Aggregation item : aggregation.getAggregationsList()) {
            // Only count aggregations are served. A sum or avg aggregation fails with
            // UNIMPLEMENTED here, whereas Firestore computes them.
            if (!item.hasCount()) {
                throw Status.UNIMPLEMENTED.withDescription("Only count is served").asRuntimeException();
            }
            long upTo = item.getCount().hasUpTo() ? item.getCount().getUpTo().getValue() : Long.MAX_VALUE;
            result.putAggregateFields(item.getAlias(), Value.newBuilder().setIntegerValue(Math.min(count, upTo)).build());
        }
        observer.onNext(RunAggregationQueryResponse.newBuilder().setResult(result).setReadTime(now()).build());
    }

    private synchronized List<Document> query(String parent, StructuredQuery query) {
        List<StructuredQuery.Order> orders = new ArrayList<>(query.getOrderByList());
        if (orders.isEmpty()) {
            collectInequalityFields(query.getWhere(), orders);
        }
        if (orders.stream().noneMatch(order -> "__name__".equals(order.getField().getFieldPath()))) {
            orders.add(StructuredQuery.Order.newBuilder().setField(StructuredQuery.FieldReference.newBuilder().setFieldPath("__name__"))
                .setDirection(orders.isEmpty() ? StructuredQuery.Direction.ASCENDING : orders.get(orders.size() - 1).getDirection()).build());
        }
        // Each query is answered by scanning all stored documents, so no query fails for a missing
        // composite index as it can in Firestore.
        List<Document> result = new ArrayList<>();
        for (Document document : documents.values()) {
            if (inScope(parent, query.getFromList(), document.getName()) && matches(query.getWhere(), document)
                && orders.stream().allMatch(order -> fieldValue(document, order.getField().getFieldPath()) != null)) {
                result.add(document);
            }
        }
        result.sort((a, b) -> compareByOrder(orders, a, b));
        result.removeIf(document -> query.hasStartAt() && !afterStart(orders, query.getStartAt(), document)
            || query.hasEndAt() && !beforeEnd(orders, query.getEndAt(), document));
        int from = Math.min(query.getOffset(), result.size());
        int to = query.hasLimit() ? Math.min(result.size(), from + query.getLimit().getValue()) : result.size();
        return new ArrayList<>(result.subList(from, to));
    }

    private static boolean inScope(String parent, List<StructuredQuery.CollectionSelector> from, String name) {
        if (!name.startsWith(parent + "/")) {
            return false;
        }
        String[] path = name.substring(parent.length() + 1).split("/");
        for (StructuredQuery.CollectionSelector selector : from) {
            String collection = path[path.length - 2];
            if (selector.getAllDescendants()
                ? selector.getCollectionId().isEmpty() || selector.getCollectionId().equals(collection)
                : path.length == 2 && selector.getCollectionId().equals(collection)) {
                return true;
            }
        }
        return false;
    }

    private static void collectInequalityFields(StructuredQuery.Filter filter, List<StructuredQuery.Order> orders) {
        if (filter.hasCompositeFilter()) {
            for (StructuredQuery.Filter item : filter.getCompositeFilter().getFiltersList()) {
                collectInequalityFields(item, orders);
            }
        } else if (filter.hasFieldFilter()) {
            StructuredQuery.FieldFilter.Operator op = filter.getFieldFilter().getOp();
            boolean inequality = op != StructuredQuery.FieldFilter.Operator.EQUAL && op != StructuredQuery.FieldFilter.Operator.IN;
            if (inequality && orders.stream().noneMatch(order -> order.getField().equals(filter.getFieldFilter().getField()))) {
                orders.add(StructuredQuery.Order.newBuilder().setField(filter.getFieldFilter().getField())
                    .setDirection(StructuredQuery.Direction.ASCENDING).build());
            }
        }
    }

    private static boolean matches(StructuredQuery.Filter filter, Document document) {
        if (filter.hasCompositeFilter()) {
            boolean and = filter.getCompositeFilter().getOp() != StructuredQuery.CompositeFilter.Operator.OR;
            for (StructuredQuery.Filter item : filter.getCompositeFilter().getFiltersList()) {
                if (matches(item, document) != and) {
                    return !and;
                }
            }
            return and;
        }
        if (filter.hasUnaryFilter()) {
            Value value = fieldValue(document, filter.getUnaryFilter().getField().getFieldPath());
            boolean isNull = value != null && value.hasNullValue();
            boolean isNaN = value != null && value.hasDoubleValue() && Double.isNaN(value.getDoubleValue());
            return switch (filter.getUnaryFilter().getOp()) {
                case IS_NULL -> isNull;
                case IS_NOT_NULL -> value != null && !isNull;
                case IS_NAN -> isNaN;
                case IS_NOT_NAN -> value != null && !isNaN && !isNull;
                default -> throw Status.INVALID_ARGUMENT.withDescription("Unknown unary filter").asRuntimeException();
            };
        }
        if (filter.hasFieldFilter()) {
            StructuredQuery.FieldFilter field = filter.getFieldFilter();
            Value value = fieldValue(document, field.getField().getFieldPath());
            Value operand = field.getValue();
            if (value == null) {
                return false;
            }
            List<Value> list = operand.getArrayValue().getValuesList();
            return switch (field.getOp()) {
                case EQUAL -> compare(value, operand) == 0;
                case NOT_EQUAL -> !value.hasNullValue() && compare(value, operand) != 0;
                case LESS_THAN -> typeOrder(value) == typeOrder(operand) && compare(value, operand) < 0;
                case LESS_THAN_OR_EQUAL -> typeOrder(value) == typeOrder(operand) && compare(value, operand) <= 0;
                case GREATER_THAN -> typeOrder(value) == typeOrder(operand) && compare(value, operand) > 0;
                case GREATER_THAN_OR_EQUAL -> typeOrder(value) == typeOrder(operand) && compare(value, operand) >= 0;
                case IN -> list.stream().anyMatch(item -> compare(value, item) == 0);
                case NOT_IN -> !value.hasNullValue() && list.stream().noneMatch(item -> compare(value, item) == 0);
                case ARRAY_CONTAINS -> value.getArrayValue().getValuesList().stream().anyMatch(item -> compare(item, operand) == 0);
                // ARRAY_CONTAINS_ANY reaches this branch and fails with UNIMPLEMENTED, though
                // Firestore serves it.
                default -> throw Status.UNIMPLEMENTED.withDescription("Operator " + field.getOp()).asRuntimeException();
            };
        }
        return true;
    }

    private static boolean afterStart(List<StructuredQuery.Order> orders, Cursor cursor, Document document) {
        int c = compareToCursor(orders, cursor, document);
        return cursor.getBefore() ? c >= 0 : c > 0;
    }

    private static boolean beforeEnd(List<StructuredQuery.Order> orders, Cursor cursor, Document document) {
        int c = compareToCursor(orders, cursor, document);
        return cursor.getBefore() ? c < 0 : c <= 0;
    }

    /** Compares a document with a cursor on the cursor's values, in the order's directions. */
    private static int compareToCursor(List<StructuredQuery.Order> orders, Cursor cursor, Document document) {
        for (int i = 0; i < cursor.getValuesCount() && i < orders.size(); i++) {
            int c = compare(fieldValue(document, orders.get(i).getField().getFieldPath()), cursor.getValues(i));
            if (c != 0) {
                return orders.get(i).getDirection() == StructuredQuery.Direction.DESCENDING ? -c : c;
            }
        }
        return 0;
    }

    private static int compareByOrder(List<StructuredQuery.Order> orders, Document a, Document b) {
        for (StructuredQuery.Order order : orders) {
            int c = compare(fieldValue(a, order.getField().getFieldPath()), fieldValue(b, order.getField().getFieldPath()));
            if (c != 0) {
                return order.getDirection() == StructuredQuery.Direction.DESCENDING ? -c : c;
            }
        }
        return 0;
    }

    // ---- values

    private static Value fieldValue(Document document, String fieldPath) {
        if ("__name__".equals(fieldPath)) {
            return Value.newBuilder().setReferenceValue(document.getName()).build();
        }
        return getField(document.getFieldsMap(), parseFieldPath(fieldPath));
    }

    private static Value getField(Map<String, Value> fields, List<String> path) {
        Value value = fields.get(path.get(0));
        if (value == null || path.size() == 1) {
            return value;
        }
        return value.hasMapValue() ? getField(value.getMapValue().getFieldsMap(), path.subList(1, path.size())) : null;
    }

    /** Sets the value at the path, making maps on the way; a null value removes the field. */
    private static void putField(Map<String, Value> fields, List<String> path, Value value) {
        if (path.size() == 1) {
            if (value == null) {
                fields.remove(path.get(0));
            } else {
                fields.put(path.get(0), value);
            }
            return;
        }
        Value old = fields.get(path.get(0));
        Map<String, Value> inner = new TreeMap<>(old != null && old.hasMapValue() ? old.getMapValue().getFieldsMap() : Map.of());
        putField(inner, path.subList(1, path.size()), value);
        fields.put(path.get(0), Value.newBuilder().setMapValue(MapValue.newBuilder().putAllFields(inner)).build());
    }

    /** Splits a field path on dots outside backticks; a backslash escapes the next character. */
    private static List<String> parseFieldPath(String fieldPath) {
        List<String> segments = new ArrayList<>();
        StringBuilder segment = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < fieldPath.length(); i++) {
            char c = fieldPath.charAt(i);
            if (c == '\\' && i + 1 < fieldPath.length()) {
                segment.append(fieldPath.charAt(++i));
            } else if (c == '`') {
                quoted = !quoted;
            } else if (c == '.' && !quoted) {
                segments.add(segment.toString());
                segment.setLength(0);
            } else {
                segment.append(c);
            }
        }
        segments.add(segment.toString());
        return segments;
    }

    private static int typeOrder(Value value) {
        return switch (value.getValueTypeCase()) {
            case NULL_VALUE -> 0;
            case BOOLEAN_VALUE -> 1;
            case INTEGER_VALUE, DOUBLE_VALUE -> 2;
            case TIMESTAMP_VALUE -> 3;
            case STRING_VALUE -> 4;
            case BYTES_VALUE -> 5;
            case REFERENCE_VALUE -> 6;
            case GEO_POINT_VALUE -> 7;
            case ARRAY_VALUE -> 8;
            default -> 9;
        };
    }

    /** Firestore's order of values: first by type, numbers across integer and double. */
    private static int compare(Value a, Value b) {
        int c = Integer.compare(typeOrder(a), typeOrder(b));
        if (c != 0) {
            return c;
        }
        switch (a.getValueTypeCase()) {
            case BOOLEAN_VALUE:
                return Boolean.compare(a.getBooleanValue(), b.getBooleanValue());
            case INTEGER_VALUE:
            case DOUBLE_VALUE:
                if (a.hasIntegerValue() && b.hasIntegerValue()) {
                    return Long.compare(a.getIntegerValue(), b.getIntegerValue());
                }
                double x = a.hasIntegerValue() ? a.getIntegerValue() : a.getDoubleValue();
                double y = b.hasIntegerValue() ? b.getIntegerValue() : b.getDoubleValue();
                return Double.isNaN(x) || Double.isNaN(y) ? Boolean.compare(!Double.isNaN(x), !Double.isNaN(y)) : Double.compare(x, y);
            case TIMESTAMP_VALUE:
                c = Long.compare(a.getTimestampValue().getSeconds(), b.getTimestampValue().getSeconds());
                return c != 0 ? c : Integer.compare(a.getTimestampValue().getNanos(), b.getTimestampValue().getNanos());
            // String.compareTo orders by UTF-16 code units, while Firestore orders strings by
            // their UTF-8 bytes, so text mixing characters outside the Basic Multilingual Plane
            // with high BMP characters can sort differently here.
            case STRING_VALUE:
                return a.getStringValue().compareTo(b.getStringValue());
            // Bytes are decoded as UTF-8 before comparing. Invalid sequences become replacement
            // characters, so distinct byte values can compare equal here, while Firestore compares
            // the raw bytes in order.
            case BYTES_VALUE:
                return a.getBytesValue().toStringUtf8().compareTo(b.getBytesValue().toStringUtf8());
            case REFERENCE_VALUE:
                return comparePaths(a.getReferenceValue().split("/"), b.getReferenceValue().split("/"));
            case GEO_POINT_VALUE:
                c = Double.compare(a.getGeoPointValue().getLatitude(), b.getGeoPointValue().getLatitude());
                return c != 0 ? c : Double.compare(a.getGeoPointValue().getLongitude(), b.getGeoPointValue().getLongitude());
            case ARRAY_VALUE:
                return compareLists(a.getArrayValue(), b.getArrayValue());
            case MAP_VALUE:
                return compareMaps(a.getMapValue().getFieldsMap(), b.getMapValue().getFieldsMap());
            default:
                return 0;
        }
    }

    private static int compareLists(ArrayValue a, ArrayValue b) {
        for (int i = 0; i < a.getValuesCount() && i < b.getValuesCount(); i++) {
            int c = compare(a.getValues(i), b.getValues(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.getValuesCount(), b.getValuesCount());
    }

    private static int compareMaps(Map<String, Value> a, Map<String, Value> b) {
        List<Map.Entry<String, Value>> x = new ArrayList<>(new TreeMap<>(a).entrySet());
        List<Map.Entry<String, Value>> y = new ArrayList<>(new TreeMap<>(b).entrySet());
        for (int i = 0; i < x.size() && i < y.size(); i++) {
            int c = x.get(i).getKey().compareTo(y.get(i).getKey());
            c = c != 0 ? c : compare(x.get(i).getValue(), y.get(i).getValue());
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.size(), y.size());
    }

    /** Compares paths segment by segment: numeric ids __id<n>__ come before string ids. */
    private static int comparePaths(String[] a, String[] b) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            Matcher x = NUMERIC_ID.matcher(a[i]);
            Matcher y = NUMERIC_ID.matcher(b[i]);
            boolean xNumeric = x.matches();
            boolean yNumeric = y.matches();
            int c = xNumeric && yNumeric ? Long.compare(Long.parseLong(x.group(1)), Long.parseLong(y.group(1)))
                : xNumeric != yNumeric ? (xNumeric ? -1 : 1) : a[i].compareTo(b[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.length, b.length);
    }

    private static Timestamp now() {
        Instant now = Instant.now();
        return Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();
    }
}
