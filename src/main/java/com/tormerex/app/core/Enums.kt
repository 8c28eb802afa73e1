package com.tormerex.app.core

object Enums {
    const val ZeroId: String = "0"
    object Delivery {
        //enum Delivery2Step
        object Step {
            const val Delivery2Step_Draft: String = "draft" //شروع بسته شدن درفت توی وب یه جای دیگه توی ای پی به بعد
            const val Delivery2Step_CalcPricing: String = "calcp"
            const val Delivery2Step_SearchDriver: String = "finddr" //شروع سفارش و سرچ راننده
            const val Delivery2Step_SearchTransporter: String = "findtr" //زمانی که بحث پد باربری میشه
            const val Delivery2Step_Running: String = "run"
            const val Delivery2Step_Finished: String = "fin" //بعد از پایان یا لغو
        }

        object DeliveryType {
            /**
             * Two values carry a "2" suffix (VANET is "vanet2", PEYK is "peyk2"), so the lowercase
             * name is not the value.
             */
            const val VANET: String = "vanet2"
            const val PEYK: String = "peyk2"
            const val TAXI: String = "taxi"
            const val POST: String = "post"
            const val HAND_TO_HAND: String = "handtohand"
        }

        //توجه کن زمانی که باربری هست ملاک پایان توسط سمت سیستمی و مالی شدن حالت کسب و کار هست
        object FinishReason {
            const val DeliveryFinishReason_CancelByUserBeforeTr: String = "f2" // کنسل توسط کاربر
            const val DeliveryFinishReason_CancelByUserAfterTrBeforeDr: String = "f3"
            const val DeliveryFinishReason_CancelByUserAfterDr: String = "f4"
            const val DeliveryFinishReason_CancelByTransporterBeforeDr: String = "f5" // کنسل توسط باربر
            const val DeliveryFinishReason_CancelByTransporterAfterDr: String = "f6"
            const val DeliveryFinishReason_CancelBySelfBeforeDr: String = "f7"
            const val DeliveryFinishReason_CancelBySelfAfterDr: String = "f8"
            const val DeliveryFinishReason_Successfully: String = "succ"
            const val DeliveryFinishReason_CancelByDriverAfterAccept: String = "f1" //زمان قبول کردن سفارش و به دلایلی کنسل میکند

            /// برای حالت های نمایش دادن لیست سفارش بعد از اتمام شدن بار
            const val DeliveryFinishReason_CancelByTransporterDenyRequest: String = "f9" //کسبه در لیست بار وقتی جا پست میشه
            const val DeliveryFinishReason_FinishSuccessByTransporter: String = "f10" //کسبه زمانی که بار جا پست میشه و منتظر تایید شما هست و شما اسلاید میکنی
            const val DeliveryFinishReason_FinishFaildByTransporter: String = "f11" //کسبه زمانی که بار جا پست میشه و منتظر تایید شما هست و شما رد میکنی
        }
    }

    object DeliveryPayload {
        const val LOCATION_CHANGED: String = "LOCATION_CHANGED"
    }

    object AddressType {
        const val ORIGIN: String =
            "orig"      ///dto send addressDTO [start point]
        const val FAVORITE: String = "fav"
        const val DESTINATION: String = "dest" ///[End point]
    }


    object NOTIF {
        ///types of notifications
        object TYPE {
            /**
             * The value is "delivery-start", not "delivery-created", and DriverLocationUpdated
             * below is the short "dr-loc".
             */
            const val DeliveryCreated: String = "delivery-start" //راننده میاد و تکلیفش مشخص میشه که قرار هست بیاد کنسل یا میاد
            const val DeliveryUpdated: String = "delivery-updated"
            const val DeliveryDriverAction: String = "delivery-driver-action" // کنسل کردن و یا پذیرفتن سرویس
            const val DeliveryAccepted: String = "delivery-accepted"
            const val DeliveryEnd: String = "delivery-end"
            const val DriverLocationUpdated: String = "dr-loc"
            const val DeliveryRejected: String = "delivery-rejected" //ابتدا میاد وقتی که سرویس پذیرفته میشه و بار هم قرار گرفته در حالت باز برای رننده و بعد  راننده رد میکنه
        }

        object KEYS {
            const val Id: String = "id"
            /**
             * The dot is part of the key string itself. Each constant is one key.
             */
            const val SourceAddress: String = "source.addr"
            const val DestAddress: String = "dest.addr"
            const val Type: String = "type"
        }

        object CHANNEL {
            const val Public: String = "pub"
            const val UserMission: String =
                "user-mission" //first 4 : {userUID} - second two : {driverID}
        }
    }
}
