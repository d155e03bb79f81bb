// Stand-in for the Qiyu customer-service SDK: notification settings (the stand-in posts no notifications).
package com.qiyukf.unicorn.api;

public class StatusBarNotificationConfig {
}
