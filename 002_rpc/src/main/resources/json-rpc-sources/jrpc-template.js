/* JSON-RPC client for JSONRPCServlet. The generated functions go into JSONRPC, enums into TYPES. */
var JSONRPC = {
    /* The servlet's rpc address; set it when the servlet is mapped elsewhere or on another host. */
    url: "/jsonrpc/rpc",
    __id: 0,
    /* Resolves to the call's result, or rejects with the error object {code, message}. */
    __invoke: async function (method, params) {
        var response = await fetch(JSONRPC.url, {
            method: "POST",
            headers: {"Content-Type": "application/json"},
            body: JSON.stringify({"jsonrpc": "2.0", "method": method, "params": params, "id": ++JSONRPC.__id})
        });
        var data = await response.json();
        if (data.error)
            throw data.error;
        return data.result;
    }
};
var TYPES = {};
