package com.vmware.vcops.controller.retriever;

public class AlarmAlertUtil {
}
