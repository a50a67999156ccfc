package com.solsazo.stubs;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the Google Tasks REST service (tasks/v1) on 127.0.0.1, any free port. It keeps
 * task lists and tasks in memory and answers tasklists list/insert and tasks list/insert/update
 * (PUT) in the Tasks JSON form, so what a client sends
 * is what it reads back. Like the service, it lists tasks a page at a time (maxResults, pageToken,
 * nextPageToken). Requests must carry "Authorization: Bearer <token>" with the token it was
 * given, else 401. Like a new Google account it starts with the list "My Tasks".
 */
public class TasksServer
{
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    private final HttpServer server;
    private final String token;
    private final List<TaskList> taskLists = new ArrayList<TaskList>();
    private final Map<String, List<Task>> tasksByListId = new HashMap<String, List<Task>>();
    private int nextId = 0;

    public TasksServer(String token) throws IOException
    {
        this.token = token;
        insertList(new TaskList().setTitle("My Tasks"));
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/tasks/v1/", exchange ->
        {
            try
            {
                handle(exchange);
            }
            finally
            {
                exchange.close();
            }
        });
        this.server.start();
    }

    /** The root URL to give the Tasks client (Tasks.Builder.setRootUrl). */
    public String getRootUrl()
    {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        this.server.stop(0);
    }

    /** The tasks held in the list of that title (the objects themselves), or null. */
    public synchronized List<Task> getTasks(String listTitle)
    {
        for (TaskList taskList : this.taskLists)
        {
            if (taskList.getTitle().equals(listTitle))
            {
                return this.tasksByListId.get(taskList.getId());
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        if (!("Bearer " + this.token).equals(exchange.getRequestHeaders().getFirst("Authorization")))
        {
            sendError(exchange, 401, "Invalid Credentials");
            return;
        }
        String method = exchange.getRequestMethod();
        // users/@me/lists | lists/{list}/tasks | lists/{list}/tasks/{task}
        String[] path = exchange.getRequestURI().getPath().substring("/tasks/v1/".length()).split("/");
        if (path.length == 3 && path[0].equals("users") && path[2].equals("lists"))
        {
            if (method.equals("GET"))
            {
                send(exchange, new TaskLists().setKind("tasks#taskLists").setItems(new ArrayList<TaskList>(this.taskLists)));
                return;
            }
            if (method.equals("POST"))
            {
                send(exchange, insertList(read(exchange, TaskList.class)));
                return;
            }
        }
        List<Task> tasks = path.length >= 3 && path[0].equals("lists") && path[2].equals("tasks") ? this.tasksByListId.get(path[1]) : null;
        if (tasks != null && path.length == 3)
        {
            if (method.equals("GET"))
            {
                // one page: maxResults tasks (20 unless asked) from pageToken on, and the token of the next page
                int from = Integer.parseInt(query(exchange, "pageToken", "0"));
                int to = Math.min(tasks.size(), from + Integer.parseInt(query(exchange, "maxResults", "20")));
                send(exchange, new com.google.api.services.tasks.model.Tasks().setKind("tasks#tasks").setItems(new ArrayList<Task>(tasks.subList(from, to)))
                        .setNextPageToken(to < tasks.size() ? String.valueOf(to) : null));
                return;
            }
            if (method.equals("POST"))
            {
                Task task = read(exchange, Task.class).setId(String.valueOf(++this.nextId)).setKind("tasks#task");
                tasks.add(task);
                send(exchange, stamp(task));
                return;
            }
        }
        if (tasks != null && path.length == 4 && method.equals("PUT"))
        {
            for (int i = 0; i < tasks.size(); i++)
            {
                Task task = tasks.get(i);
                if (task.getId().equals(path[3]))
                {
                    // an update replaces the task; id and kind stay
                    task = read(exchange, Task.class).setId(task.getId()).setKind(task.getKind());
                    tasks.set(i, task);
                    send(exchange, stamp(task));
                    return;
                }
            }
        }
        sendError(exchange, 404, "Not Found");
    }

    private TaskList insertList(TaskList taskList)
    {
        taskList.setId("list" + (++this.nextId)).setKind("tasks#taskList").setUpdated(new DateTime(System.currentTimeMillis()));
        this.taskLists.add(taskList);
        this.tasksByListId.put(taskList.getId(), new ArrayList<Task>());
        return taskList;
    }

    /** Sets what the service sets: the update time, the status, and the completion time it implies. */
    private static Task stamp(Task task)
    {
        task.setUpdated(new DateTime(System.currentTimeMillis()));
        if ("completed".equals(task.getStatus()))
        {
            if (task.getCompleted() == null)
            {
                task.setCompleted(new DateTime(System.currentTimeMillis()));
            }
        }
        else
        {
            task.setStatus("needsAction").setCompleted(null);
        }
        return task;
    }

    /** The value of the query parameter name, or otherwise. */
    private static String query(HttpExchange exchange, String name, String otherwise)
    {
        String query = exchange.getRequestURI().getQuery();
        for (String parameter : query == null ? new String[0] : query.split("&"))
        {
            if (parameter.startsWith(name + "="))
            {
                return parameter.substring(name.length() + 1);
            }
        }
        return otherwise;
    }

    private static <T> T read(HttpExchange exchange, Class<T> type) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
        {
            in = new GZIPInputStream(in);
        }
        return JSON.createJsonParser(in, StandardCharsets.UTF_8).parseAndClose(type);
    }

    private static void send(HttpExchange exchange, Object body) throws IOException
    {
        write(exchange, 200, JSON.toString(body));
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException
    {
        GenericJson error = new GenericJson().set("code", code).set("message", message);
        write(exchange, code, JSON.toString(new GenericJson().set("error", error)));
    }

    private static void write(HttpExchange exchange, int code, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
