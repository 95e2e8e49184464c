/*
 * Stands in for libhttpserver, the native file-serving HTTP server behind
 * com.drariro.webserver.HttpServer. It serves the files added with addFile by GET (and HEAD)
 * with a Content-Length, on a port chosen by the system at init, on 127.0.0.1 only.
 * addFolder/removeFolder are left out: nothing calls them.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/sendfile.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

struct served_file {
    char *name;
    char *path;
    struct served_file *next;
};

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static struct served_file *g_files;
static int g_listen_fd = -1;
static int g_port;
static volatile int g_running;
static pthread_t g_thread;

/* Path of a served name, copied so the entry may go while the file is sent. */
static char *lookup(const char *name) {
    char *path = NULL;
    pthread_mutex_lock(&g_lock);
    for (struct served_file *f = g_files; f != NULL; f = f->next) {
        if (strcmp(f->name, name) == 0) {
            path = strdup(f->path);
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return path;
}

static void remove_name(const char *name) {
    pthread_mutex_lock(&g_lock);
    for (struct served_file **p = &g_files; *p != NULL; p = &(*p)->next) {
        if (strcmp((*p)->name, name) == 0) {
            struct served_file *f = *p;
            *p = f->next;
            free(f->name);
            free(f->path);
            free(f);
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
}

static const char *content_type(const char *name) {
    static const char *types[][2] = {
        {".mp4", "video/mp4"}, {".mkv", "video/x-matroska"}, {".mp3", "audio/mpeg"},
        {".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".png", "image/png"},
    };
    const char *dot = strrchr(name, '.');
    for (size_t i = 0; dot != NULL && i < sizeof(types) / sizeof(types[0]); i++) {
        if (strcasecmp(dot, types[i][0]) == 0) {
            return types[i][1];
        }
    }
    return "application/octet-stream";
}

static void send_all(int fd, const char *data, size_t length) {
    while (length > 0) {
        ssize_t n = send(fd, data, length, MSG_NOSIGNAL);
        if (n <= 0) {
            return;
        }
        data += n;
        length -= (size_t) n;
    }
}

static void send_status(int fd, const char *status) {
    char header[128];
    int n = snprintf(header, sizeof(header),
            "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", status);
    send_all(fd, header, (size_t) n);
}

/* One request per connection: the request line names the file as "/<name>". */
static void *serve(void *arg) {
    int fd = (int) (intptr_t) arg;
    char request[4096];
    size_t length = 0;
    while (length < sizeof(request) - 1) {
        ssize_t n = recv(fd, request + length, sizeof(request) - 1 - length, 0);
        if (n <= 0) {
            break;
        }
        length += (size_t) n;
        request[length] = '\0';
        if (strstr(request, "\r\n\r\n") != NULL) {
            break;
        }
    }
    request[length] = '\0';

    char method[8], target[1024];
    if (sscanf(request, "%7s %1023s", method, target) != 2 || target[0] != '/') {
        send_status(fd, "400 Bad Request");
    } else if (strcmp(method, "GET") != 0 && strcmp(method, "HEAD") != 0) {
        send_status(fd, "501 Not Implemented");
    } else {
        char *path = lookup(target + 1);
        int file = path == NULL ? -1 : open(path, O_RDONLY);
        struct stat st;
        if (file < 0 || fstat(file, &st) != 0) {
            send_status(fd, "404 Not Found");
        } else {
            char header[256];
            int n = snprintf(header, sizeof(header),
                    "HTTP/1.1 200 OK\r\nContent-Type: %s\r\nContent-Length: %lld\r\n"
                    "Connection: close\r\n\r\n", content_type(target), (long long) st.st_size);
            send_all(fd, header, (size_t) n);
            if (strcmp(method, "GET") == 0) {
                off_t offset = 0;
                while (offset < st.st_size
                        && sendfile(fd, file, &offset, (size_t) (st.st_size - offset)) > 0) {
                }
            }
        }
        if (file >= 0) {
            close(file);
        }
        free(path);
    }
    close(fd);
    return NULL;
}

/* Accepts until stop; polls so that stop is seen without closing the socket. */
static void *accept_loop(void *arg) {
    (void) arg;
    struct pollfd pfd = {g_listen_fd, POLLIN, 0};
    while (g_running) {
        if (poll(&pfd, 1, 200) <= 0) {
            continue;
        }
        int fd = accept(g_listen_fd, NULL, NULL);
        if (fd < 0) {
            continue;
        }
        pthread_t thread;
        if (pthread_create(&thread, NULL, serve, (void *) (intptr_t) fd) == 0) {
            pthread_detach(thread);
        } else {
            close(fd);
        }
    }
    return NULL;
}

/* Binds once, so the port in the urls already handed out stays valid across stop and start. */
JNIEXPORT jboolean JNICALL Java_com_drariro_webserver_HttpServer_init(JNIEnv *env, jobject self) {
    if (g_listen_fd >= 0) {
        return JNI_TRUE;
    }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    socklen_t addr_length = sizeof(addr);
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0 || listen(fd, 16) != 0
            || getsockname(fd, (struct sockaddr *) &addr, &addr_length) != 0) {
        if (fd >= 0) {
            close(fd);
        }
        return JNI_FALSE;
    }
    g_listen_fd = fd;
    g_port = ntohs(addr.sin_port);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_drariro_webserver_HttpServer_start(JNIEnv *env, jobject self) {
    if (g_listen_fd < 0) {
        return JNI_FALSE;
    }
    if (g_running) {
        return JNI_TRUE;
    }
    g_running = 1;
    if (pthread_create(&g_thread, NULL, accept_loop, NULL) != 0) {
        g_running = 0;
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_drariro_webserver_HttpServer_stop(JNIEnv *env, jobject self) {
    if (g_running) {
        g_running = 0;
        pthread_join(g_thread, NULL);
    }
}

JNIEXPORT jboolean JNICALL Java_com_drariro_webserver_HttpServer_isRunning(JNIEnv *env, jobject self) {
    return g_running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_drariro_webserver_HttpServer_getPort(JNIEnv *env, jobject self) {
    return g_port;
}

JNIEXPORT jboolean JNICALL Java_com_drariro_webserver_HttpServer_destory(JNIEnv *env, jobject self) {
    Java_com_drariro_webserver_HttpServer_stop(env, self);
    if (g_listen_fd >= 0) {
        close(g_listen_fd);
        g_listen_fd = -1;
    }
    return JNI_TRUE;
}

/* Returns ":<port>/<name>", the caller puts "http://" and its ip in front; null for a file
 * that cannot be read. */
JNIEXPORT jstring JNICALL Java_com_drariro_webserver_HttpServer_addFile(JNIEnv *env, jobject self,
        jstring jname, jstring jpath) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    jstring result = NULL;
    if (access(path, R_OK) == 0) {
        struct served_file *f = malloc(sizeof(*f));
        f->name = strdup(name);
        f->path = strdup(path);
        pthread_mutex_lock(&g_lock);
        f->next = g_files;
        g_files = f;
        pthread_mutex_unlock(&g_lock);
        char url[1100];
        snprintf(url, sizeof(url), ":%d/%s", g_port, name);
        result = (*env)->NewStringUTF(env, url);
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return result;
}

JNIEXPORT void JNICALL Java_com_drariro_webserver_HttpServer_removeFile(JNIEnv *env, jobject self,
        jstring jname) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    remove_name(name);
    (*env)->ReleaseStringUTFChars(env, jname, name);
}
