package com.vmware.vcops.auth.bean;

public class NodeAttribute {
}
