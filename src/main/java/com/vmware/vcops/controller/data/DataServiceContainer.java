package com.vmware.vcops.controller.data;

public class DataServiceContainer {
}
