package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Result of one configuration task: code 1 is a failure, described by the message.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "taskResultCode")
public class TaskResultCode {

    @Element(name = "code", required = false)
    protected int code;
    @Element(name = "message", required = false)
    protected String message;
    @Element(name = "taskId", required = false)
    protected int taskId;

    public int getCode() {
        return code;
    }

    public void setCode(int value) {
        this.code = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int value) {
        this.taskId = value;
    }
}
