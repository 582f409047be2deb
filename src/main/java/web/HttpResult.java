/*
 * Holds an HTTP status code and message set at construction, plus a body assigned later; toString
 * renders "[code][message] body", showing "null" while the body is unset.
 */
package web;

/**
 * http结果
 */
public class HttpResult {
    /**
     * http状态码
     */
    public int code = 0;

    /**
     * http状态描述
     */
    public String message = null;

    /**
     * http结果
     */
    public String body = null;

    /**
     * 构造函数
     */
    public HttpResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "[" + this.code + "][" + this.message + "] " + this.body;
    }
}
