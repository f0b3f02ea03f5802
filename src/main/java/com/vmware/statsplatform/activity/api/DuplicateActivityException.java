package com.vmware.statsplatform.activity.api;

public class DuplicateActivityException extends Exception {
}
