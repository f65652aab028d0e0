/*
 * Stand-in for wireguard-go's JNI library libwg-go.so (not served by any registry).
 * It reads the device's settings, opens a UDP socket to the peer's endpoint and sends it one
 * 148-byte handshake initiation message (message type 1 with random contents: no Noise
 * cryptography), then counts what is sent and received on that socket. It forwards no packets.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_DEVICES 16
#define HANDSHAKE_SIZE 148
#define MAX_ALLOWED 32

struct device {
    int used;
    int tun_fd;
    int sock;
    int family;
    char private_key[65];
    char public_key[65];
    char endpoint[256];
    char allowed_ips[MAX_ALLOWED][64];
    int allowed_count;
    long long rx_bytes;
    long long tx_bytes;
    long long last_handshake_sec;
};

static struct device devices[MAX_DEVICES];

static int is_hex_key(const char *value) {
    if (strlen(value) != 64) return 0;
    for (const char *c = value; *c; c++) {
        if (!((*c >= '0' && *c <= '9') || (*c >= 'a' && *c <= 'f') || (*c >= 'A' && *c <= 'F'))) return 0;
    }
    return 1;
}

/* Splits "host:port" or "[v6 host]:port"; 0 when there is no port. */
static int split_endpoint(const char *endpoint, char *host, size_t host_size, char *port, size_t port_size) {
    const char *colon;
    if (endpoint[0] == '[') {
        const char *close = strchr(endpoint, ']');
        if (!close || close[1] != ':') return 0;
        snprintf(host, host_size, "%.*s", (int) (close - endpoint - 1), endpoint + 1);
        colon = close + 1;
    } else {
        colon = strrchr(endpoint, ':');
        if (!colon) return 0;
        snprintf(host, host_size, "%.*s", (int) (colon - endpoint), endpoint);
    }
    snprintf(port, port_size, "%s", colon + 1);
    return host[0] != '\0' && port[0] != '\0';
}

static void parse_settings(struct device *dev, const char *settings) {
    const char *line = settings;
    while (*line) {
        const char *end = strchr(line, '\n');
        size_t len = end ? (size_t) (end - line) : strlen(line);
        char buf[512];
        snprintf(buf, sizeof buf, "%.*s", (int) (len < sizeof buf ? len : sizeof buf - 1), line);
        char *eq = strchr(buf, '=');
        if (eq) {
            *eq = '\0';
            const char *value = eq + 1;
            if (strcmp(buf, "private_key") == 0) snprintf(dev->private_key, sizeof dev->private_key, "%s", value);
            else if (strcmp(buf, "public_key") == 0) snprintf(dev->public_key, sizeof dev->public_key, "%s", value);
            else if (strcmp(buf, "endpoint") == 0) snprintf(dev->endpoint, sizeof dev->endpoint, "%s", value);
            else if (strcmp(buf, "allowed_ip") == 0 && dev->allowed_count < MAX_ALLOWED)
                snprintf(dev->allowed_ips[dev->allowed_count++], sizeof dev->allowed_ips[0], "%s", value);
        }
        line = end ? end + 1 : line + len;
    }
}

static struct device *device_for(jint handle) {
    if (handle < 0 || handle >= MAX_DEVICES || !devices[handle].used) return NULL;
    return &devices[handle];
}

JNIEXPORT jint JNICALL Java_id_zeroblock_zb_1wg_WgJni_wgTurnOn(JNIEnv *env, jclass cls, jstring if_name, jint tun_fd, jstring settings) {
    int handle = 0;
    while (handle < MAX_DEVICES && devices[handle].used) handle++;
    if (handle == MAX_DEVICES) return -1;
    struct device dev = {0};
    const char *text = (*env)->GetStringUTFChars(env, settings, NULL);
    parse_settings(&dev, text);
    (*env)->ReleaseStringUTFChars(env, settings, text);

    char host[256], port[16];
    if (!is_hex_key(dev.private_key) || !is_hex_key(dev.public_key) ||
        !split_endpoint(dev.endpoint, host, sizeof host, port, sizeof port)) return -1;
    struct addrinfo hints = {0}, *addr;
    hints.ai_socktype = SOCK_DGRAM;
    hints.ai_flags = AI_NUMERICSERV;
    if (getaddrinfo(host, port, &hints, &addr) != 0) return -1;
    dev.sock = socket(addr->ai_family, SOCK_DGRAM, 0);
    dev.family = addr->ai_family;
    int connected = dev.sock >= 0 && connect(dev.sock, addr->ai_addr, addr->ai_addrlen) == 0;
    freeaddrinfo(addr);
    if (!connected) {
        if (dev.sock >= 0) close(dev.sock);
        return -1;
    }

    unsigned char message[HANDSHAKE_SIZE];
    if (getrandom(message, sizeof message, 0) != (ssize_t) sizeof message) memset(message, 0, sizeof message);
    message[0] = 1; /* handshake initiation */
    message[1] = message[2] = message[3] = 0;
    ssize_t sent = send(dev.sock, message, sizeof message, 0);
    if (sent > 0) dev.tx_bytes += sent;

    dev.used = 1;
    dev.tun_fd = tun_fd;
    devices[handle] = dev;
    return handle;
}

JNIEXPORT void JNICALL Java_id_zeroblock_zb_1wg_WgJni_wgTurnOff(JNIEnv *env, jclass cls, jint handle) {
    struct device *dev = device_for(handle);
    if (!dev) return;
    close(dev->sock);
    if (dev->tun_fd >= 0) close(dev->tun_fd);
    memset(dev, 0, sizeof *dev);
}

JNIEXPORT jstring JNICALL Java_id_zeroblock_zb_1wg_WgJni_wgGetConfig(JNIEnv *env, jclass cls, jint handle) {
    struct device *dev = device_for(handle);
    if (!dev) return (*env)->NewStringUTF(env, "");
    unsigned char buf[2048];
    ssize_t got;
    while ((got = recv(dev->sock, buf, sizeof buf, MSG_DONTWAIT)) >= 0) {
        dev->rx_bytes += got;
        dev->last_handshake_sec = (long long) time(NULL);
    }

    char text[4096];
    int len = snprintf(text, sizeof text, "private_key=%s\npublic_key=%s\nendpoint=%s\n",
                       dev->private_key, dev->public_key, dev->endpoint);
    for (int i = 0; i < dev->allowed_count; i++)
        len += snprintf(text + len, sizeof text - len, "allowed_ip=%s\n", dev->allowed_ips[i]);
    snprintf(text + len, sizeof text - len, "rx_bytes=%lld\ntx_bytes=%lld\nlast_handshake_time_sec=%lld\n",
             dev->rx_bytes, dev->tx_bytes, dev->last_handshake_sec);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_id_zeroblock_zb_1wg_WgJni_wgGetSocketV4(JNIEnv *env, jclass cls, jint handle) {
    struct device *dev = device_for(handle);
    return dev && dev->family == AF_INET ? dev->sock : -1;
}

JNIEXPORT jint JNICALL Java_id_zeroblock_zb_1wg_WgJni_wgGetSocketV6(JNIEnv *env, jclass cls, jint handle) {
    struct device *dev = device_for(handle);
    return dev && dev->family == AF_INET6 ? dev->sock : -1;
}

JNIEXPORT jstring JNICALL Java_id_zeroblock_zb_1wg_WgJni_wgVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "wireguard-go stand-in");
}
