// Stand-in for the Qiyu customer-service SDK: power-saving settings (the stand-in keeps no connection).
package com.qiyukf.unicorn.api;

public class SavePowerConfig {
}
